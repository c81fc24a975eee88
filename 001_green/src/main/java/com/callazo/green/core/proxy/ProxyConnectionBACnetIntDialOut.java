/*
 * Holds the settings of one BACnet internal dial-out connection and moves them between a core node
 * tree and XML. copyFrom fills the five fields from named children of a CoreNode. applyValues
 * writes the same fields back into the matching children of another node, so a copy followed by a
 * paste reproduces the values there. toXmlElement and fromXmlElement move the same fields to and
 * from child elements of a single JDOM element. Each method calls its superclass version first, so
 * the shared connection values are handled before the ones kept here.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Until copyFrom or fromXmlElement runs, the strings are null and the ints are 0; toXmlElement
 * then omits the strings but still writes the zeros.
 */
public class ProxyConnectionBACnetIntDialOut extends ProxyConnection {

    private int networkNumber;
    private String password;
    private String phoneNumber;
    private int establishmentTimeout;
    private int idleDisconnect;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            // A missing child makes getChild throw CoreNotFoundException, which ends the copy with
            // the fields assigned before it already overwritten.
            phoneNumber = thisNode.getChild("phone_number").getValueString();
            // The integer children must be CoreIntegerNode instances; a child of any other type
            // fails the cast with ClassCastException rather than CopyException.
            establishmentTimeout = ((CoreIntegerNode) thisNode.getChild("establishment_timeout")).getValue();
            idleDisconnect = ((CoreIntegerNode) thisNode.getChild("idledisconnect")).getValue();
            networkNumber = ((CoreIntegerNode) thisNode.getChild("networknumber")).getValue();
            password = thisNode.getChild("password").getValueString();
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
            // Uses the same child names that copyFrom reads, so each copied value lands in the
            // matching child of the node built during create.
            thisNode.getChild("phone_number").setValueString(phoneNumber);
            ((CoreIntegerNode) thisNode.getChild("establishment_timeout")).setValue(establishmentTimeout);
            ((CoreIntegerNode) thisNode.getChild("idledisconnect")).setValue(idleDisconnect);
            ((CoreIntegerNode) thisNode.getChild("networknumber")).setValue(networkNumber);
            thisNode.getChild("password").setValueString(password);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.BACNET_INTERNAL_DIALOUT.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-BACNET-INTDIALOUT"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        // Passes element for both arguments, so the superclass and this class add their children
        // to the same element and detailsElement goes unused.
        super.toXmlElement(element, element);

        // Null strings are skipped, and getChildTextTrim returns null for an absent child, so a
        // null field survives a write and read back.
        if (phoneNumber != null) {
            JDomHelper.addChildWithText(element, "PHONE-NUMBER", phoneNumber);
        }
        JDomHelper.addChildWithText(element, "ESTABLISHMENT-TIMEOUT", String.valueOf(establishmentTimeout));
        JDomHelper.addChildWithText(element, "IDLE-DISCONNECT-TIME", String.valueOf(idleDisconnect));
        JDomHelper.addChildWithText(element, "NETWORK-NUMBER", String.valueOf(networkNumber));
        if (password != null) {
            JDomHelper.addChildWithText(element, "PASSWORD", password);
        }
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        phoneNumber = element.getChildTextTrim("PHONE-NUMBER");
        // The text is trimmed before parsing, so " 30 " gives 30, while a missing or empty child
        // throws NumberFormatException.
        establishmentTimeout = Integer.valueOf(element.getChildTextTrim("ESTABLISHMENT-TIMEOUT"));
        idleDisconnect = Integer.valueOf(element.getChildTextTrim("IDLE-DISCONNECT-TIME"));
        networkNumber = Integer.parseInt(element.getChildTextTrim("NETWORK-NUMBER"));
        password = element.getChildTextTrim("PASSWORD");

        element.removeContent();

    }

}
