package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Holds the address, mask, station, poll interval and field-event flag of one CMnet IP connection
 * and moves them between a core node tree and XML. copyFrom reads them from named node children
 * and applyValues writes them back. toXmlElement and fromXmlElement store them as child elements
 * of one JDOM element. The superclass runs first each time.
 */
public class ProxyConnectionCMnetIP extends ProxyConnection {

    /**
     * The subnet mask and IP address stay as plain strings; no address parsing or format check
     * happens here.
     */
    private String subnetMask;
    private String ipAddress;
    private boolean disableFieldEvents;
    private int station;
    private int pollInterval;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            subnetMask = thisNode.getChild("subnetmask").getValueString();
            ipAddress = thisNode.getChild("ip_address").getValueString();
            // A child that is not a CoreBooleanNode or CoreIntegerNode fails its cast with
            // ClassCastException, which is not turned into a CopyException.
            disableFieldEvents = ((CoreBooleanNode) thisNode.getChild("disable_field_events")).getValue();
            station = ((CoreIntegerNode) thisNode.getChild("station")).getValue();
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
            // Only CoreNotFoundException is caught here, so a child missing from the created node
            // becomes a PasteException naming the cause.
            thisNode.getChild("subnetmask").setValueString(subnetMask);
            thisNode.getChild("ip_address").setValueString(ipAddress);
            ((CoreBooleanNode) thisNode.getChild("disable_field_events")).setValue(disableFieldEvents);
            ((CoreIntegerNode) thisNode.getChild("station")).setValue(station);
            ((CoreIntegerNode) thisNode.getChild("poll_interval")).setValue(pollInterval);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.CMNET_IP.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-CMNET-IP"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        super.toXmlElement(element, element);

        // The address strings are omitted when null, while station and poll interval are always
        // written, as 0 if never set.
        if (subnetMask != null) {
            JDomHelper.addChildWithText(element, "SUBNET-MASK", subnetMask);
        }
        if (ipAddress != null) {
            JDomHelper.addChildWithText(element, "IP-ADDRESS", ipAddress);
        }
        // String.valueOf on a boolean gives "true" or "false", which is the form Boolean.valueOf
        // accepts when reading back.
        JDomHelper.addChildWithText(element, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(element, "STATION", String.valueOf(station));
        JDomHelper.addChildWithText(element, "POLL-INTERVAL", String.valueOf(pollInterval));
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        subnetMask = element.getChildTextTrim("SUBNET-MASK");
        ipAddress = element.getChildTextTrim("IP-ADDRESS");
        disableFieldEvents = Boolean.valueOf(element.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        // Integer.valueOf returns an Integer that is unboxed into the int field; " 12 " becomes 12
        // after trimming, and a missing child throws NumberFormatException.
        station = Integer.valueOf(element.getChildTextTrim("STATION"));
        pollInterval = Integer.valueOf(element.getChildTextTrim("POLL-INTERVAL"));

        // Empties element only after the superclass and this method have taken every value they
        // need from it.
        element.removeContent();

    }

}
