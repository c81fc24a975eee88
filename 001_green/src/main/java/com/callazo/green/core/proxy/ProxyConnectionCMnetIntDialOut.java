/*
 * Holds the settings of one CMnet internal dial-out connection and moves them between a core node
 * tree and XML. The settings are a phone number, timeouts, an override flag and a poll interval.
 * copyFrom reads each field from a named CoreNode child, and applyValues writes them back under
 * the same names. toXmlElement and fromXmlElement carry the fields as child elements of one JDOM
 * element, and fromXmlElement empties that element when done. In each direction the superclass
 * runs first, so the base connection values are set before these.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionCMnetIntDialOut extends ProxyConnection {

    private String phoneNumber;
    /**
     * The three ints come from CoreIntegerNode children or from decimal XML text, and they default
     * to 0 before either source is read.
     */
    private int establishmentTimeout;
    private int idleDisconnect;
    private boolean overrideConnect;
    private int pollInterval;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            // Children are read in this order, so a missing "override_connect" leaves the phone
            // number and both timeouts already replaced.
            phoneNumber = thisNode.getChild("phone_number").getValueString();
            establishmentTimeout = ((CoreIntegerNode) thisNode.getChild("establishment_timeout")).getValue();
            idleDisconnect = ((CoreIntegerNode) thisNode.getChild("idledisconnect")).getValue();
            // The override flag must come from a CoreBooleanNode, while the two neighbouring
            // values must come from CoreIntegerNode children.
            overrideConnect = ((CoreBooleanNode) thisNode.getChild("override_connect")).getValue();
            pollInterval = ((CoreIntegerNode) thisNode.getChild("poll_interval")).getValue();
        }
        catch (CJDataValueException e)
        {
            throw new CopyException("Encountered corrupt data during copy.  Error: " + e.getMessage());
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Connection missing data.  Error: " + e.getMessage());
        }
    }

    protected void applyValues(PasteContextImpl context, CoreNode thisNode) throws PasteException
    {
        super.applyValues(context, thisNode);

        try
        {
            // Uses the child names copyFrom reads, so copying from one node and pasting to another
            // carries each value across unchanged.
            thisNode.getChild("phone_number").setValueString(phoneNumber);
            ((CoreIntegerNode) thisNode.getChild("establishment_timeout")).setValue(establishmentTimeout);
            ((CoreIntegerNode) thisNode.getChild("idledisconnect")).setValue(idleDisconnect);
            ((CoreBooleanNode) thisNode.getChild("override_connect")).setValue(overrideConnect);
            ((CoreIntegerNode) thisNode.getChild("poll_interval")).setValue(pollInterval);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.CMNET_INTERNAL_DIALOUT.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-CMNET-INTDIALOUT"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        // The superclass also writes into element, so its children precede these within the same
        // element.
        super.toXmlElement(element, element);

        // Only the phone number may be omitted; the four other values are always written.
        if (phoneNumber != null) {
            JDomHelper.addChildWithText(element, "PHONE-NUMBER", phoneNumber);
        }
        JDomHelper.addChildWithText(element, "ESTABLISHMENT-TIMEOUT", String.valueOf(establishmentTimeout));
        JDomHelper.addChildWithText(element, "IDLE-DISCONNECT-TIME", String.valueOf(idleDisconnect));
        JDomHelper.addChildWithText(element, "OVERRIDE-CONNECT", String.valueOf(overrideConnect));
        JDomHelper.addChildWithText(element, "POLL-INTERVAL", String.valueOf(pollInterval));
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        phoneNumber = element.getChildTextTrim("PHONE-NUMBER");
        // The XML name is IDLE-DISCONNECT-TIME, while the node child is "idledisconnect"; both map
        // to idleDisconnect.
        establishmentTimeout = Integer.valueOf(element.getChildTextTrim("ESTABLISHMENT-TIMEOUT"));
        idleDisconnect = Integer.valueOf(element.getChildTextTrim("IDLE-DISCONNECT-TIME"));
        // The XML text "false", or an absent child, gives false here.
        overrideConnect = Boolean.valueOf(element.getChildTextTrim("OVERRIDE-CONNECT"));
        pollInterval = Integer.valueOf(element.getChildTextTrim("POLL-INTERVAL"));

        // Clears element after reading, so none of its children remain once the values are held in
        // fields.
        element.removeContent();

    }

}
