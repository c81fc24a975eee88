/*
 * Represents one UI category of graphic, property, trend or report kind, holding its reference
 * name, display names, three boolean flags and an optional privilege. copy reads these from the
 * category node's fixed children. paste finds the matching category root by reference, replaces
 * any category with the same reference name while keeping its sort position, and writes the values
 * into the new node's children. The XML methods write and read the same fields. type doubles as an
 * index into xmlElementNames, so the constants and that array must stay in the same order.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import org.jdom.Element;

public class ProxyUICategory
        extends ProxyObject {
    public static final short TYPE_GRAPHIC  = 0;
    public static final short TYPE_PROPERTY = 1;
    public static final short TYPE_TREND    = 2;
    public static final short TYPE_REPORT = 3;
    private short type;
    private String referenceName;
    protected DisplayNames dispNames;
    private boolean systemCategory;
    private boolean promoteInstances;
    private boolean showSingleInstances;
    /**
     * -1 means no privilege was captured; paste and toXmlElement then leave it out.
     */
    private int privilege = -1;

    public ProxyUICategory(short type) {
        this.type = type;
    }

    /**
     * Element names are compared case-insensitively at the index equal to each type constant.
     */
    public ProxyUICategory(String xmlElementName) {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[TYPE_GRAPHIC]))
            type = TYPE_GRAPHIC;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[TYPE_PROPERTY]))
            type = TYPE_PROPERTY;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[TYPE_TREND]))
            type = TYPE_TREND;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[TYPE_REPORT]))
            type = TYPE_REPORT;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    @Override
    public int getTreeType() {
        return TreeType.CFG;
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode target)
            throws CopyException {

        referenceName = target.getReferenceName();

        dispNames = DisplayNames.copy(context, target);

        try {
            // A category missing any of these four children fails with a CopyException; a
            // privilege value that is not an integer throws NumberFormatException from parseInt,
            // which is not caught.
            systemCategory = target.getChild("system_category").getBooleanAttribute(CoreNode.VALUE);
            promoteInstances = target.getChild("promote_instances").getBooleanAttribute(CoreNode.VALUE);
            showSingleInstances = target.getChild("show_single_instances").getBooleanAttribute(CoreNode.VALUE);
            String privStr = target.getChild("privilege").getValueString();
            if (privStr != null)
                privilege = Integer.parseInt(privStr);
        }
        catch (CoreNotFoundException e) {
            throw new CopyException("Category does not have required structure.", e);
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent)
            throws PasteException {

        String catRefName;
        switch (type) {
            case TYPE_GRAPHIC:
                catRefName = "#graphicscategories";
                break;
            case TYPE_PROPERTY:
                catRefName = "#propertiescategories";
                break;
            case TYPE_TREND:
                catRefName = "#trendcategories";
                break;
            case TYPE_REPORT:
                catRefName = "#reportcategories";
                break;
            default:
                throw new PasteException("Unknown type of UI Category");
        }

        // parent is replaced by the category root, so the argument only supplies the session.
        parent = parent.getSession().getExpectedNode(catRefName);


        // An existing category is deleted and recreated, keeping the sort position of the existing node.

        int oldSort = -1;

        // The old node is deleted before the new one is created under the same reference name; its
        // sort value is read first, while it still exists.
        if (parent.hasChild(referenceName)) {
            try {
                CoreNode old = parent.getChild(referenceName);
                oldSort = old.getSort();
                old.delete();
            } catch (CoreDatabaseException e) {
                throw new PasteException(e.getMessage(), e);
            }
        }

        CoreNode cat;
        try {
            cat = parent.createNewChild(referenceName);
            // oldSort stays -1 only when no category existed, and the new node then keeps its
            // default sort.
            if (oldSort != -1)
                cat.setSort(oldSort);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Error creating new category:  " + e.getMessage(), e);
        }

        // dispNames is used without a null check, so copy or fromXmlElement must have set it.
        dispNames.paste(context, cat);

        try {
            // Flags are stored as the text "true" or "false".
            cat.getChild("system_category").setValueString(String.valueOf(systemCategory));
            cat.getChild("promote_instances").setValueString(String.valueOf(promoteInstances));
            cat.getChild("show_single_instances").setValueString(String.valueOf(showSingleInstances));
            if (privilege != -1)
                cat.getChild("privilege").setValueString(String.valueOf(privilege));
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("New category does not have required structure.", e);
        }
    }

    static final String[] xmlElementNames = {
            "GRAPHIC-CATEGORY", "PROPERTY-CATEGORY", "TREND-CATEGORY", "REPORT-CATEGORY"
    };

    @Override
    protected String getXmlElementName() {
        // Relies on type being 0 to 3; any other value indexes past the array.
        return xmlElementNames[type];
    }

    @Override
    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);
        elem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(elem);
        JDomHelper.addChildWithText(elem, "SYSTEM-CATEGORY", String.valueOf(systemCategory));
        JDomHelper.addChildWithText(elem, "PROMOTE-INSTANCES", String.valueOf(promoteInstances));
        JDomHelper.addChildWithText(elem, "SHOW-SINGLE-INSTANCES", String.valueOf(showSingleInstances));
        if (privilege != -1)
            JDomHelper.addChildWithText(elem, "PRIVILEGE", String.valueOf(privilege));
    }

    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException {
        super.fromXmlElement(elem);
        referenceName = elem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(elem);
        // Boolean.valueOf returns false for null, so a missing flag element reads as false.
        systemCategory = Boolean.valueOf(elem.getChildTextTrim("SYSTEM-CATEGORY"));
        promoteInstances = Boolean.valueOf(elem.getChildTextTrim("PROMOTE-INSTANCES"));
        showSingleInstances = Boolean.valueOf(elem.getChildTextTrim("SHOW-SINGLE-INSTANCES"));
        String privStr = elem.getChildTextTrim("PRIVILEGE");
        if (privStr != null)
            privilege = Integer.parseInt(privStr);
    }
}
