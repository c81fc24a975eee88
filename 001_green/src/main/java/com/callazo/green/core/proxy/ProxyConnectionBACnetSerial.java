/*
 * Holds the settings of one BACnet serial connection and moves them between a core node tree and
 * XML. It covers two flags, a network number, a password, and the serial line parameters. copyFrom
 * reads every field from named children of a CoreNode, and applyValues writes them back to the
 * same names on a newly built node. toXmlElement writes the fields as child elements of one JDOM
 * element, and fromXmlElement reads them back and then empties that element. Each direction calls
 * the superclass first, so the shared connection values come before these.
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

public class ProxyConnectionBACnetSerial extends ProxyConnection {

    private boolean monitored;
    private boolean disableFieldEvents;
    private int networkNumber;
    private String password;
    private String portName;
    /**
     * Baud rate, data bits, stop bits and parity are kept as text exactly as the node or XML gives
     * them. Nothing here checks or converts them, so a value such as 9600 stays the string "9600".
     */
    private String baudRate;
    private String dataBits;
    private String stopBits;
    private String parity;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            // Reads go in this order and stop at the first missing child, so a
            // CoreNotFoundException on "portname" leaves monitored and disableFieldEvents already
            // updated.
            monitored = ((CoreBooleanNode) thisNode.getChild("monitored")).getValue();
            disableFieldEvents = ((CoreBooleanNode) thisNode.getChild("disable_field_events")).getValue();
            portName = thisNode.getChild("portname").getValueString();
            // The network number must come from a CoreIntegerNode; it is the only integer field in
            // this class.
            networkNumber = ((CoreIntegerNode) thisNode.getChild("networknumber")).getValue();
            password = thisNode.getChild("password").getValueString();
            baudRate = thisNode.getChild("baudrate").getValueString();
            dataBits = thisNode.getChild("databits").getValueString();
            stopBits = thisNode.getChild("stopbits").getValueString();
            parity = thisNode.getChild("parity").getValueString();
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
            ((CoreBooleanNode) thisNode.getChild("monitored")).setValue(monitored);
            ((CoreBooleanNode) thisNode.getChild("disable_field_events")).setValue(disableFieldEvents);
            ((CoreIntegerNode) thisNode.getChild("networknumber")).setValue(networkNumber);
            // String values, including null ones, are passed straight to setValueString; what a
            // node does with null depends on that node.
            thisNode.getChild("password").setValueString(password);
            thisNode.getChild("portname").setValueString(portName);
            thisNode.getChild("baudrate").setValueString(baudRate);
            thisNode.getChild("databits").setValueString(dataBits);
            thisNode.getChild("stopbits").setValueString(stopBits);
            thisNode.getChild("parity").setValueString(parity);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.BACNET_SERIAL.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-BACNET-SERIAL"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        // The same element serves as both the target and the details element, so the superclass
        // children and these end up as siblings.
        super.toXmlElement(element, element);

        // Both flags and the network number are always written; each string below is written only
        // when it is not null.
        JDomHelper.addChildWithText(element, "MONITORED", String.valueOf(monitored));
        JDomHelper.addChildWithText(element, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(element, "NETWORK-NUMBER", String.valueOf(networkNumber));
        if (password != null) {
            JDomHelper.addChildWithText(element, "PASSWORD", password);
        }
        if (portName != null) {
            JDomHelper.addChildWithText(element, "PORT-NAME", portName);
        }
        if (baudRate != null) {
            JDomHelper.addChildWithText(element, "BAUD-RATE", baudRate);
        }
        if (dataBits != null) {
            JDomHelper.addChildWithText(element, "DATA-BITS", dataBits);
        }
        if (stopBits != null) {
            JDomHelper.addChildWithText(element, "STOP-BITS", stopBits);
        }
        if (parity != null) {
            JDomHelper.addChildWithText(element, "PARITY", parity);
        }
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        // A missing or unrecognised flag reads as false, since Boolean.valueOf gives true only for
        // "true" in any case.
        disableFieldEvents = Boolean.valueOf(element.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        monitored = Boolean.valueOf(element.getChildTextTrim("MONITORED"));
        // parseInt on the trimmed text turns " 5 " into 5; a missing child gives null, and
        // parseInt then throws NumberFormatException.
        networkNumber = Integer.parseInt(element.getChildTextTrim("NETWORK-NUMBER"));
        password = element.getChildTextTrim("PASSWORD");
        portName = element.getChildTextTrim("PORT-NAME");
        baudRate = element.getChildTextTrim("BAUD-RATE");
        dataBits = element.getChildTextTrim("DATA-BITS");
        stopBits = element.getChildTextTrim("STOP-BITS");
        parity = element.getChildTextTrim("PARITY");

        // Clears all child content of element, including the children the superclass has already
        // read.
        element.removeContent();

    }

}
