/*
 * Keeps an event category's reference name, display names, two icon URLs and two boolean flags,
 * moving them between the configuration tree and XML. copy reads them from a category node. paste
 * always works under the "#eventcategories" container, whatever parent it is given: it reuses a
 * category of the same reference name by emptying it and refilling it from the container's
 * template, or it clones a new one, then writes the stored values. toXmlElement and fromXmlElement
 * carry the same values, with the reference name stored as an attribute.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeType;

import java.util.Iterator;

import org.jdom.Element;

public class ProxyEventCategory extends ProxyObject {

    static final String[] xmlElementNames = new String[] {
        "EVENT-CATEGORY",
    };

    protected String getXmlElementName() {
        return xmlElementNames[0];
    }

    public int getTreeType() {
        // Event categories live in the configuration tree.
        return TreeType.CFG;
    }

    private String referenceName;
    private String normalIconUrl;
    private String closedIconUrl;
    protected DisplayNames dispNames;
    /**
     * Both flags are stored on their child nodes as the VALUE attribute.
     */
    private boolean promoteInstances;
    private boolean showSingleInstances;

    protected void copy(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // The reference name is later used to find or name the category in the container.
        referenceName = targetNode.getReferenceName();
        dispNames = DisplayNames.copy(context, targetNode);
        try {
            // Icon URLs are read through the path expressions "normaliconurl.url" and
            // "closediconurl.url", which paste writes back through the same expressions.
            normalIconUrl = targetNode.eval("normaliconurl.url");
            closedIconUrl = targetNode.eval("closediconurl.url");
            promoteInstances = targetNode.getChild("promote_instances").getBooleanAttribute(CoreNode.VALUE);
            showSingleInstances = targetNode.getChild("show_single_instances").getBooleanAttribute(CoreNode.VALUE);
        }
        catch ( CoreExpressionException e ) {
            throw new CopyException("Event Category is invalid: "+e.getMessage(), e);
        }
        catch ( CoreNotFoundException e ) {
            throw new CopyException("Event Category is invalid: "+e.getMessage(), e);
        }
    }

    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        // The given parent is ignored in favour of the expected "#eventcategories" node.
        parent = parent.getSession().getExpectedNode("#eventcategories");
        CoreNode clone_source;
        try {
            // The template is the only child of the container's DEFINITION node, and it is used
            // for both the reuse and the create branch.
            CoreNode def = parent.getCoreNodeAttribute(CoreNode.DEFINITION);
            clone_source = def.getOnlyChild();
        }
        catch ( CoreNotFoundException e ) {
            throw new PasteException("Cannot create new event category instance: "+e.getMessage(), e);
        }
        CoreNode target;
        // Reusing an existing node with this reference name keeps its identity instead of creating
        // a second category with the same name.
        if ( parent.hasChild(referenceName) ) {
            try {
                target = parent.getChild(referenceName);

                // Clear existing event category
                //
                Iterator it = target.getChildren().iterator();
                while( it.hasNext() ) {
                    CoreNode child = (CoreNode) it.next();
                    child.delete();
                }

                // Copy clone source contents into new event category
                //
                CoreNode.cloneListAsChildren(target, clone_source.getChildren());
                Iterator it1 = clone_source.getAttributes().iterator();
                while( it1.hasNext() ) {
                    NodeAttribute attr = (NodeAttribute) it1.next();
                    // Database and flag attributes are not copied from the template.
                    if ( attr.isDb() || attr.isFlag() ) {
                        // skip
                    } else if ( attr == CoreNode.NODE_TYPE
                        || attr == CoreNode.REFERENCE_NAME
                        || attr == CoreNode.SORT
                        || attr == CoreNode.TREE_TYPE ) {
                        // skip
                    } else {
                        try {
                            target.setAttribute(attr, clone_source.getAttribute(attr));
                        }
                        catch ( CJDataValueException e ) {
                            throw new PasteException("Exception creating new event category: "+e.getMessage(), e);
                        }
                    }
                }
            }
            catch ( CoreDatabaseException e ) {
                // A database failure while deleting or cloning aborts the paste, possibly after
                // some children are already gone.
                throw new PasteException("Exception clearing old event category: "+e.getMessage(), e);
            }
        } else {
            // With no existing category, the template is cloned under the container with the
            // stored reference name.
            target = clone_source.clone(parent, referenceName);
        }

        // Display names are applied in both branches, after the node's children are in place.
        dispNames.paste(context, target);

        try {
            // KEY is set to the reference name on both reused and new nodes.
            target.setAttribute(CoreNode.KEY, referenceName);

            target.evalAndSet("normaliconurl.url", normalIconUrl);
            target.evalAndSet("closediconurl.url", closedIconUrl);

            // Flags are written as "true" or "false" strings through setValueString.
            target.getChild("promote_instances").setValueString(String.valueOf(promoteInstances));
            target.getChild("show_single_instances").setValueString(String.valueOf(showSingleInstances));
        }
        catch ( CJDataValueException e ) {
            throw new PasteException("Event Category is invalid: "+e.getMessage(), e);
        }
        catch ( CoreExpressionException e ) {
            throw new PasteException("Event Category is invalid: "+e.getMessage(), e);
        }
        catch ( CoreNotFoundException e ) {
            throw new PasteException("Event Category is invalid: "+e.getMessage(), e);
        }
    }

    protected void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);
        // The reference name becomes an attribute, not a child element, and fromXmlElement reads
        // it back the same way.
        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);
        JDomHelper.addChildWithText(baseElem, "NORMAL-ICON-URL", normalIconUrl);
        JDomHelper.addChildWithText(baseElem, "CLOSED-ICON-URL", closedIconUrl);
        JDomHelper.addChildWithText(baseElem, "PROMOTE-INSTANCES", String.valueOf(promoteInstances));
        JDomHelper.addChildWithText(baseElem, "SHOW-SINGLE-INSTANCES", String.valueOf(showSingleInstances));
    }

    protected void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);

        referenceName = baseElem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(baseElem);
        normalIconUrl = baseElem.getChildTextTrim("NORMAL-ICON-URL");
        closedIconUrl = baseElem.getChildTextTrim("CLOSED-ICON-URL");
        // A missing or non-"true" flag element reads as false.
        promoteInstances = Boolean.valueOf(baseElem.getChildTextTrim("PROMOTE-INSTANCES")).booleanValue();
        showSingleInstances = Boolean.valueOf(baseElem.getChildTextTrim("SHOW-SINGLE-INSTANCES")).booleanValue();

        // All content is cleared after everything, including the base class's share, has been
        // read.
        baseElem.getContent().clear();
    }
}
