/*
 * Keeps an IP connection's address, port, gateway address and element number in fields, and moves
 * them between a core data node and an XML element. copyFrom and applyValues read and write four
 * named children after the base class handles its own part. toXmlElement and fromXmlElement write
 * and read the same four values as child elements, and the element is emptied after reading.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionCcnIP extends ProxyConnection{
    private String ipAddress;
    /**
     * Port and element are ints held in CoreIntegerNode children; the two addresses are plain
     * value strings.
     */
    private int port;
    private String gatewayAddress;
    private int element;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // Base fields are copied first, then the four IP-specific children.
        super.copyFrom(context, targetNode);

        try{
            ipAddress = targetNode.getChild("ip_address").getValueString();
            // A child of another node class throws ClassCastException, which is not turned into a
            // CopyException.
            port = ((CoreIntegerNode)targetNode.getChild("port")).getValue();
            gatewayAddress = targetNode.getChild("gateway_address").getValueString();
            element = ((CoreIntegerNode)targetNode.getChild("element")).getValue();
        }
        catch (CJDataValueException e){
            throw new CopyException("Encountered corrupt data during copy.  Error: "+e.getMessage());
        }
        catch ( CoreNotFoundException e ) {
            // Any missing child, for example no "gateway_address", stops the copy.
            throw new CopyException("Connection missing data.  Error: "+e.getMessage());
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        // Applied in the same order copyFrom read them, after the base class has written its
        // values.
        super.applyValues(context, targetNode);
        try{
            targetNode.getChild("ip_address").setValueString(ipAddress);
            ((CoreIntegerNode)targetNode.getChild("port")).setValue(port);
            targetNode.getChild("gateway_address").setValueString(gatewayAddress);
            ((CoreIntegerNode)targetNode.getChild("element")).setValue(element);
        }
        catch ( CoreNotFoundException e ) {
            // Raised when the node lacks one of the four expected children.
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    @Override
    protected String getCloneSource() {
        // The template is taken from the CCN_IP connection type.
        return ConnectionType.CCN_IP.getCloneSource();
    }

    // XML methods
    // -----------

    final static String[] xmlElementNames = new String[] {
        "CONNECTION-CCN-IP",
    };

    @Override
    public String getXmlElementName() {
        // One-entry array, so the name is always CONNECTION-CCN-IP.
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElems) {
        super.toXmlElement(baseElem, baseElem);
        // The IP address element is left out when the address is null, and reads back as null.
        if ( ipAddress != null ) {
            JDomHelper.addChildWithText(baseElem, "IP-ADDRESS", ipAddress);
        }
        // Ints are written with String.valueOf, so an unset port is written as "0".
        JDomHelper.addChildWithText(baseElem, "PORT", String.valueOf(port));
        JDomHelper.addChildWithText(baseElem, "GATEWAY-ADDRESS", gatewayAddress);
        JDomHelper.addChildWithText(baseElem, "ELEMENT", String.valueOf(element));
    }

    @Override
    public void fromXmlElement(Element baseElem, Element cmdQueueElems) throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);
        ipAddress = baseElem.getChildTextTrim("IP-ADDRESS");
        // A missing or non-numeric PORT or ELEMENT makes Integer.valueOf throw
        // NumberFormatException.
        port = Integer.valueOf( baseElem.getChildTextTrim("PORT") );
        gatewayAddress = baseElem.getChildTextTrim("GATEWAY-ADDRESS");
        element = Integer.valueOf( baseElem.getChildTextTrim("ELEMENT") );

        // Content is cleared only after the base class and all four fields have been read.
        baseElem.removeContent();
    }
}
