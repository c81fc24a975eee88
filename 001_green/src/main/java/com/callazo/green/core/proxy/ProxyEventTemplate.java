/*
 * Serves as the abstract base for event templates that sit under "#eventtemplates/bacnet". copy
 * and paste are final and handle the shared parts, the reference name, KEY and display names, then
 * hand off to subCopy and subPaste for type-specific fields. paste reuses a node with the same
 * reference name unless the ADDIFNEW rule asks it to leave that node alone. Otherwise it clones a
 * new node from the subclass's clone source. compareToExisting builds a proxy of the stored
 * template and, if it has the same class, lets the subclass decide whether the two match.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class ProxyEventTemplate extends ProxyObject {

    protected String referenceName;
    protected DisplayNames dispNames;

    public int getTreeType() {
        return TreeType.CFG;
    }

    public String getRefName() {
        return referenceName;
    }

    /**
     * Results of compareToExisting: no stored template with this name, a matching one, or a
     * different one.
     */
    public static final int DOESNT_EXIST = 1;
    public static final int IS_SAME = 2;
    public static final int IS_DIFF = 3;

    public final int compareToExisting(CoreNode branch) {
        // The comparison always looks under "#eventtemplates/bacnet", whatever branch is passed
        // in.
        branch = branch.getSession().getExpectedNode("#eventtemplates/bacnet");
        if ( branch.hasChild(referenceName) ) {
            CoreNode existingNode = branch.getExpectedChild(referenceName);
            // A proxy is built for the stored node so that both sides can be compared as proxy
            // fields.
            ProxyEventTemplate existing = (ProxyEventTemplate) ProxyFactory.createProxy(existingNode);

            // if they aren't the same proxy class types, they're definitely not the same templates
            if ( this.getClass() != existing.getClass() ) {
                return IS_DIFF;
            }

            try {
                // The stored template is read with default copy rules so its fields can be
                // compared with this one's.
                existing.copy(new CopyContextImpl(new CopyRules(), null, null), existingNode);
            }
            catch ( CopyException e ) {
                // A stored template that cannot be read is reported as different.
                return IS_DIFF;
            }
            // Only same-class templates reach the subclass comparison, so it may cast existing to
            // its own type.
            return subCompareToExisting(existing);
        } else {
            return DOESNT_EXIST;
        }
    }

    protected abstract int subCompareToExisting(ProxyEventTemplate existing);

    /**
     * Final, so the reference name and display names are always captured before the subclass
     * copies its own fields.
     */
    protected final void copy(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        referenceName = targetNode.getReferenceName();
        dispNames = DisplayNames.copy(context, targetNode);

        subCopy(context, targetNode); // copy out type-specific parameters
    }

    protected abstract void subCopy(CopyContextImpl context, CoreNode targetNode) throws CopyException;

    protected final void paste(PasteContextImpl context, CoreNode branch) throws PasteException {
        // right now, these are only BACnet EventTemplates
        branch = branch.getSession().getExpectedNode("#eventtemplates/bacnet");

        CoreNode target;
        if ( branch.hasChild(referenceName) ) {
            // With EVENTTEMPLATE_ADDIFNEW set, an existing template is left fully untouched,
            // including its display names and KEY.
            if ( context.getRules().hasRule(PasteRules.EVENTTEMPLATE_ADDIFNEW) ) {
                return; // don't overwrite old event template - leave it as is.
            }
            try {
                // use the existing object and overwrite
                target = branch.getChild(referenceName);
            }
            catch ( CoreDatabaseException e ) {
                throw new PasteException("Exception clearing old event category: "+e.getMessage());
            }
        } else { //new item
            // A new node is cloned from the subclass's clone source and named with the reference
            // name.
            CoreNode master = branch.getSession().getExpectedNode(getCloneSource());
            target = master.clone(branch, referenceName);
        }

        try {
            // KEY is set to the reference name whether the node was reused or created.
            target.setAttribute(CoreNode.KEY, referenceName);
        }
        catch ( CJDataValueException e ) {
            throw new PasteException("Event Template is invalid: "+e.getMessage());
        }

        dispNames.paste(context, target);

        // Type-specific values are written last, once the node, KEY and display names are in
        // place.
        subPaste(context, target);
    }

    protected abstract void subPaste(PasteContextImpl context, CoreNode target) throws PasteException;

    protected abstract String getCloneSource();

    public static void pasteList(PasteContext context, CoreDataSession session, List eventTemplateProxies) throws PasteException {
        // Requires the context to be a PasteContextImpl and each list entry to be a
        // ProxyEventTemplate; otherwise a ClassCastException is thrown.
        PasteContextImpl ctx = (PasteContextImpl) context;
        Iterator it = eventTemplateProxies.iterator();
        while( it.hasNext() ) {
            ProxyEventTemplate templateProxy = (ProxyEventTemplate) it.next();
            // The root is passed only as an entry point; paste moves to "#eventtemplates/bacnet"
            // itself.
            templateProxy.paste(ctx, session.getRoot());
        }
    }


    // XML stuff
    // ---------

    public void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);
        // The reference name becomes an attribute, and fromXmlElement reads it back from there.
        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);
    }

    public void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);
        referenceName = baseElem.getAttributeValue("reference-name");
        // Unlike the concrete classes above, this method does not clear the element's content.
        dispNames = DisplayNames.fromXmlElement(baseElem);
    }
}
