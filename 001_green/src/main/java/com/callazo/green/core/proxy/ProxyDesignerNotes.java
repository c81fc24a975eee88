/*
 * Holds one user event note, either a message prefix or a pair of alarm and return texts, together
 * with its limit criteria. The kind is fixed in the constructor, from a node's type or from an XML
 * element name, and every later method branches on it to pick which fields and children to use.
 * copy fills the fields from an existing node. paste gets or creates the notes container under a
 * parent, clones a template chosen by kind, and writes the fields into the clone. The XML methods
 * carry the same fields, so limitCriteria must be set by copy or fromXmlElement before paste or
 * toXmlElement runs.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventConfigManager;

import org.jdom.Element;

/**
 * Designer notes for User Events.  There are two different types of notes: the prefix
 * and the alarm/return detail.
 */
public class ProxyDesignerNotes extends ProxyObject {
    /**
     * These values also index xmlElementNames, so prefix must stay 0 and detail 1 to match that
     * array's order.
     */
    private static final short TYPE_PREFIX = 0;
    private static final short TYPE_DETAIL = 1;

    private short type;

    /**
     * Copied and pasted for both kinds of note, before the kind-specific text.
     */
    private LimitCriteria limitCriteria;

    private String prefix;

    private String alarmNotes;
    private String returnNotes;

    public ProxyDesignerNotes(CoreNode node) {
        // Only node type 0x37 gives a prefix; every other node type becomes a detail note.
        if ( node.getNodeType() == 0x37 ) {
            type = TYPE_PREFIX;
        } else {
            type = TYPE_DETAIL;
        }
    }

    public ProxyDesignerNotes(String xmlElementName) {
        // Name matching ignores case, and any name other than EVENT-NOTE-PREFIX, including an
        // unknown one, gives a detail note.
        if ( xmlElementName.equalsIgnoreCase(xmlElementNames[0]) ) {
            type = TYPE_PREFIX;
        } else {
            type = TYPE_DETAIL;
        }
    }

    @Override
    public int getTreeType() {
        return 0;
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // Limit criteria are copied outside the try, so their CopyException passes straight
        // through.
        limitCriteria = LimitCriteria.copy(context, targetNode);
        try {
            if ( type == TYPE_PREFIX ) {
                prefix = targetNode.getChild(RefName.EVENT_NOTE_PREFIX).getValueString();
            } else {
                alarmNotes = targetNode.getChild(RefName.EVENT_NOTE_ALARM).getValueString();
                returnNotes = targetNode.getChild(RefName.EVENT_NOTE_RETURN).getValueString();
            }
        }
        catch (CoreNotFoundException e) {
            // A missing child for the note's kind, such as no return note on a detail, stops the
            // copy.
            throw new CopyException("Invalid data for user event notes at "+targetNode+".  Reason: "+e.getMessage(), e);
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        // The parent argument is replaced by its notes container, so the new note always goes
        // there.
        parent = EventConfigManager.getOrCreateEventNotes(parent);
        try {
            // The template path is evaluated from the container and cloned into it, giving a fresh
            // node with the template's children.
            CoreNode target = parent.evalToNode(getCloneSource()).clone(parent);
            // limitCriteria is null unless copy or fromXmlElement ran first, which would throw a
            // NullPointerException here.
            limitCriteria.paste(context, target);

            if ( type == TYPE_PREFIX ) {
                target.getChild(RefName.EVENT_NOTE_PREFIX).setValueString(prefix);
            } else {
                target.getChild(RefName.EVENT_NOTE_ALARM).setValueString(alarmNotes);
                target.getChild(RefName.EVENT_NOTE_RETURN).setValueString(returnNotes);
            }
        }
        catch (CJException e) {
            // CJException covers both lookup and value failures from the clone and the setters.
            throw new PasteException("Error creating new user event notes at "+parent+".  Reason: "+e.getMessage(), e);
        }
    }

    private String getCloneSource() {
        if ( type == TYPE_PREFIX ) {
            return "/defs/core/notes/message_prefix";
        } else {
            return "/defs/core/notes/message_detail";
        }
    }

    // XML stuff
    // ---------

    static final String[] xmlElementNames = new String[] {
        "EVENT-NOTE-PREFIX",
        "EVENT-NOTE-DETAIL",
    };

    @Override
    public String getXmlElementName() {
        // The type value indexes the name array: 0 gives EVENT-NOTE-PREFIX and 1 gives
        // EVENT-NOTE-DETAIL.
        return xmlElementNames[type];
    }

    @Override
    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);
        // Limit criteria are written before the note text, and fromXmlElement reads them in the
        // same order.
        limitCriteria.toXmlElement(elem);

        if ( type == TYPE_PREFIX ) {
            JDomHelper.addChildWithText(elem, "PREFIX", prefix);
        } else {
            JDomHelper.addChildWithText(elem, "ALARM-NOTES", alarmNotes);
            JDomHelper.addChildWithText(elem, "RETURN-NOTES", returnNotes);
        }
    }

    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException {
        super.fromXmlElement(elem);
        limitCriteria = LimitCriteria.fromXmlElement(elem);
        if ( type == TYPE_PREFIX ) {
            // A missing child element reads back as null text.
            prefix = elem.getChildTextTrim("PREFIX");
        } else {
            alarmNotes = elem.getChildTextTrim("ALARM-NOTES");
            returnNotes = elem.getChildTextTrim("RETURN-NOTES");
        }
    }
}
