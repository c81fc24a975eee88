/*
 * Connection proxy for the BACNET_IP connection type. It carries subnet mask, IP address, network
 * node, a disable-field-events flag, port, a foreign device choice and a registration device.
 * copyFrom reads the seven child values into fields, and applyValues writes them onto the created
 * connection node. Two choice-type values are checked before they are set, so that a target with
 * different options keeps its own setting instead of failing the paste. toXmlElement and
 * fromXmlElement map the same fields to XML elements.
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

public class ProxyConnectionBACnetIP extends ProxyConnection
{
    private String subnetMask;
    private String ipAddress;
    private String networkNode;
    private boolean disableFieldEvents;
    private int port;
    private String foreignDeviceChoice;
    private String registerWithDevice;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        // Every one of the seven children must exist on the source node. A missing child or a
        // corrupt value turns into a CopyException and stops the copy.
        try
        {
            subnetMask = targetNode.getChild("subnetmask").getValueString();
            ipAddress = targetNode.getChild("ip_address").getValueString();
            networkNode = targetNode.getChild("network_node").getValueString();
            disableFieldEvents = ((CoreBooleanNode)targetNode.getChild("disable_field_events")).getValue();
            port = ((CoreIntegerNode)targetNode.getChild("port")).getValue();
            foreignDeviceChoice = targetNode.getChild("foreign_device").getValueString();
            registerWithDevice = targetNode.getChild("register_with_device").getValueString();
        }
        catch (CJDataValueException e)
        {
            throw new CopyException("Encountered corrupt data during copy.  Error: "+e.getMessage());
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Connection missing data.  Error: "+e.getMessage());
        }
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(context, targetNode);

        try
        {
            // Mask and address are copied as plain text with no validation here.
            targetNode.getChild("subnetmask").setValueString(subnetMask);
            targetNode.getChild("ip_address").setValueString(ipAddress);
            if (networkNode != null)
            {
                try
                {
                    // The network node is set through the VALUE attribute, which rejects choices
                    // the target lacks. That exception is swallowed so the target keeps its own
                    // node.
                    targetNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
                }
                catch (CJDataValueException e)
                {
                    // oops, different network node choices
                }
            }
            ((CoreBooleanNode)targetNode.getChild("disable_field_events")).setValue(disableFieldEvents);
            ((CoreIntegerNode)targetNode.getChild("port")).setValue(port);

            // This inner block catches CoreNotFoundException on its own, so a missing
            // foreign_device child or an unknown choice skips just this value. Any other missing
            // child still fails the paste through the outer catch.
            try
            {
                final CoreNode fdNode = targetNode.getChild("foreign_device");
                // The DEFINITION attribute of foreign_device points to the node listing the
                // allowed choices, keyed by KEY.
                final CoreNode fdChoices = fdNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                // The lookup is only a check: if no choice has this key it throws, and the
                // setValueString below is never reached.
                fdChoices.getChildByAttribute(CoreNode.KEY, foreignDeviceChoice);
                fdNode.setValueString(foreignDeviceChoice);
            }
            catch (CoreNotFoundException e)
            {
                // oops, different foreign devices
            }
            // The registration device is written as text after the foreign device, whatever choice
            // was kept.
            targetNode.getChild("register_with_device").setValueString(registerWithDevice);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    /**
     * Must match ConnectionType.BACNET_IP so the factory and this proxy agree on the type.
     */
    protected String getCloneSource()
    {
        return ConnectionType.BACNET_IP.getCloneSource();
    }

    static final String[] xmlElementNames = {"CONNECTION-BACNET-IP"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        // Null text fields are left out of the XML, while the flag and port are always written.
        if (subnetMask != null)
            JDomHelper.addChildWithText(baseElem, "SUBNET-MASK", subnetMask);
        if (ipAddress != null)
            JDomHelper.addChildWithText(baseElem, "IP-ADDRESS", ipAddress);
        if (networkNode != null)
            JDomHelper.addChildWithText(baseElem, "NETWORK-NODE", networkNode);
        JDomHelper.addChildWithText(baseElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(baseElem, "PORT", String.valueOf(port));
        // The foreign device choice is written without a null check.
        JDomHelper.addChildWithText(baseElem, "FOREIGN-DEVICE-REGISTRATION", foreignDeviceChoice);
        if (registerWithDevice != null)
            JDomHelper.addChildWithText(baseElem, "REGISTRATION-DEVICE", registerWithDevice);
    }
    
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        subnetMask = baseElem.getChildTextTrim("SUBNET-MASK");
        ipAddress = baseElem.getChildTextTrim("IP-ADDRESS");
        networkNode = baseElem.getChildTextTrim("NETWORK-NODE");
        // A missing DISABLE-FIELD-EVENTS element reads as false, because Boolean.valueOf(null) is
        // false.
        disableFieldEvents = Boolean.valueOf(baseElem.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        // PORT must hold integer text, for example 47808 reads as 47808. A missing or non-numeric
        // PORT makes Integer.valueOf throw NumberFormatException.
        port = Integer.valueOf(baseElem.getChildTextTrim("PORT"));
        foreignDeviceChoice = baseElem.getChildTextTrim("FOREIGN-DEVICE-REGISTRATION");
        registerWithDevice = baseElem.getChildTextTrim("REGISTRATION-DEVICE");
        // Drops all children of baseElem once every field has been read.
        baseElem.removeContent();
    }
}
