/*
 * Keeps a serial connection's settings in plain fields and moves them between a core data node and
 * an XML element. copyFrom reads nine child nodes after the base class has read its share, and
 * applyValues writes the same nine back onto a node after the base class writes its own.
 * toXmlElement and fromXmlElement carry the same fields as child elements of one element, with the
 * base class handled first each time. The string settings are copied as raw value strings, with no
 * parsing or range check.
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

public class ProxyConnectionCMnetSerial extends ProxyConnection{
    private boolean disableFieldEvents;
    private String portName;
    private boolean monitored;

    /**
     * Serial line settings are held as the node's value strings, so any text the node holds passes
     * through unchanged.
     */
    private String baudRate;
    private String dataBits;
    private String stopBits;
    private String parity;

    private boolean overrideConnect;
    /**
     * Only the poll interval is numeric; it comes from a CoreIntegerNode and is written back to
     * one.
     */
    private int pollInterval;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // The base class copies its common fields first; the rest of the method only adds the
        // serial-specific children.
        super.copyFrom(context, targetNode);

        try{
            // Each cast assumes the child has that node class; a child of another class throws
            // ClassCastException, which neither catch block handles.
            disableFieldEvents = ((CoreBooleanNode)targetNode.getChild("disable_field_events")).getValue();
            portName = targetNode.getChild("portname").getValueString();
            monitored = ((CoreBooleanNode)targetNode.getChild("monitored")).getValue();
            baudRate = targetNode.getChild("baudrate").getValueString();
            dataBits = targetNode.getChild("databits").getValueString();
            stopBits = targetNode.getChild("stopbits").getValueString();
            parity = targetNode.getChild("parity").getValueString();
            overrideConnect = ((CoreBooleanNode)targetNode.getChild("override_connect")).getValue();
            pollInterval = ((CoreIntegerNode)targetNode.getChild("poll_interval")).getValue();

        }
        catch (CJDataValueException e){
            // A child whose stored value cannot be read as its type surfaces here as a
            // CopyException.
            throw new CopyException("Encountered corrupt data during copy.  Error: "+e.getMessage());
        }
        catch ( CoreNotFoundException e ) {
            // Any one of the nine named children being absent aborts the whole copy.
            throw new CopyException("Connection missing data.  Error: "+e.getMessage());
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        // Base values are applied before the serial children, in the same order copyFrom read
        // them.
        super.applyValues(context, targetNode);
        try{
            ((CoreBooleanNode)targetNode.getChild("disable_field_events")).setValue(disableFieldEvents);
            targetNode.getChild("portname").setValueString(portName);
            ((CoreBooleanNode)targetNode.getChild("monitored")).setValue(monitored);
            targetNode.getChild("baudrate").setValueString(baudRate);
            targetNode.getChild("databits").setValueString(dataBits);
            targetNode.getChild("stopbits").setValueString(stopBits);
            targetNode.getChild("parity").setValueString(parity);
            ((CoreBooleanNode)targetNode.getChild("override_connect")).setValue(overrideConnect);
            ((CoreIntegerNode)targetNode.getChild("poll_interval")).setValue(pollInterval);
        }
        catch ( CoreNotFoundException e ) {
            // A missing child here means the node was not built with the expected children, so the
            // paste fails rather than skipping that setting.
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    @Override
    protected String getCloneSource() {
        // The template comes from the CMNET_SERIAL connection type, not from a path held in this
        // class.
        return ConnectionType.CMNET_SERIAL.getCloneSource();
    }

    // XML methods
    // -----------

    final static String[] xmlElementNames = new String[] {
        "CONNECTION-CMNET-SERIAL",
    };

    @Override
    public String getXmlElementName() {
        // The array has one entry, so the element name is always CONNECTION-CMNET-SERIAL.
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElems) {
        // The base class writes its children into the same element, so all fields end up as
        // siblings.
        super.toXmlElement(baseElem, baseElem);
        // Booleans are always written; string settings are written only when non-null, so an unset
        // string has no element and reads back as null.
        JDomHelper.addChildWithText(baseElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        if ( portName != null ) {
            JDomHelper.addChildWithText(baseElem, "PORT-NAME", portName);
        }
        JDomHelper.addChildWithText(baseElem, "MONITORED", String.valueOf(monitored));
        if ( baudRate != null ) {
            JDomHelper.addChildWithText(baseElem, "BAUD-RATE", baudRate);
        }
        if ( dataBits != null ) {
            JDomHelper.addChildWithText(baseElem, "DATA-BITS", dataBits);
        }
        if ( stopBits != null ) {
            JDomHelper.addChildWithText(baseElem, "STOP-BITS", stopBits);
        }
        if ( parity != null ) {
            JDomHelper.addChildWithText(baseElem, "PARITY", parity);
        }

        JDomHelper.addChildWithText(baseElem, "OVERRIDE-CONNECT", String.valueOf(overrideConnect));
        // The poll interval is always written, which fromXmlElement relies on.
        JDomHelper.addChildWithText(baseElem, "POLL-INTERVAL", String.valueOf(pollInterval));
    }

    @Override
    public void fromXmlElement(Element baseElem, Element cmdQueueElems) throws XMLInputException {
        // The base class reads from the same element before its content is cleared below.
        super.fromXmlElement(baseElem, baseElem);
        // Boolean.valueOf gives false for a missing element or any text other than "true" in any
        // case, so "yes" reads as false.
        disableFieldEvents = Boolean.valueOf( baseElem.getChildTextTrim("DISABLE-FIELD-EVENTS") );
        portName = baseElem.getChildTextTrim("PORT-NAME");
        monitored = Boolean.valueOf( baseElem.getChildTextTrim("MONITORED") );
        baudRate = baseElem.getChildTextTrim("BAUD-RATE");
        dataBits = baseElem.getChildTextTrim("DATA-BITS");
        stopBits = baseElem.getChildTextTrim("STOP-BITS");
        parity = baseElem.getChildTextTrim("PARITY");

        overrideConnect = Boolean.valueOf( baseElem.getChildTextTrim("OVERRIDE-CONNECT") );
        // Integer.valueOf throws NumberFormatException when POLL-INTERVAL is missing or not an
        // integer, for example "10s".
        pollInterval = Integer.valueOf( baseElem.getChildTextTrim("POLL-INTERVAL") );

        // All content is removed once every field is read, so this must stay the last step.
        baseElem.removeContent();
    }
}
