/*
 * Connection proxy for the BACNET_INTERNAL_DIALIN connection type, which adds a port name, network
 * number, password and a dial-in-only flag to the base connection. copyFrom reads the four
 * children into fields, and applyValues writes them onto the created node. The XML methods map
 * them to PORT-NAME, NETWORK-NUMBER, PASSWORD and DIAL-IN-ONLY elements.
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

public class ProxyConnectionBACnetIntDialIn extends ProxyConnection
{
    private String portName;
    private boolean dialInOnly;
    private int networkNumber;
    private String password;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        // Each of the four children is required on the source node. A missing child or an
        // unreadable value stops the copy with a CopyException.
        try
        {
            portName = targetNode.getChild("portname").getValueString();
            networkNumber = ((CoreIntegerNode)targetNode.getChild("networknumber")).getValue();
            password = targetNode.getChild("password").getValueString();
            dialInOnly = ((CoreBooleanNode)targetNode.getChild("dialinonly")).getValue();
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
        // Unlike the other dial and network proxies, no value here is checked against a list of
        // choices. Each child is written directly, and only a missing child fails, as a
        // PasteException.
        try
        {
        ((CoreIntegerNode)targetNode.getChild("networknumber")).setValue(networkNumber);
        targetNode.getChild("password").setValueString(password);
        targetNode.getChild("portname").setValueString(portName);
        ((CoreBooleanNode)targetNode.getChild("dialinonly")).setValue(dialInOnly);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    /**
     * The clone source that createConnection compares against to choose this class.
     */
    protected String getCloneSource()
    {
        return ConnectionType.BACNET_INTERNAL_DIALIN.getCloneSource();
    }

    static final String[] xmlElementNames = {"CONNECTION-BACNET-INTDIALIN"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        // The network number and flag are always written, while password and port name only appear
        // when non-null.
        JDomHelper.addChildWithText(baseElem, "NETWORK-NUMBER", String.valueOf(networkNumber));
        if (password != null)
            JDomHelper.addChildWithText(baseElem, "PASSWORD", password);
        if (portName != null)
            JDomHelper.addChildWithText(baseElem, "PORT-NAME", portName);
        JDomHelper.addChildWithText(baseElem, "DIAL-IN-ONLY", String.valueOf(dialInOnly));
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        // NETWORK-NUMBER is required: Integer.parseInt throws NumberFormatException when the
        // element is missing or not an integer.
        networkNumber = Integer.parseInt(baseElem.getChildTextTrim("NETWORK-NUMBER"));
        password = baseElem.getChildTextTrim("PASSWORD");
        portName = baseElem.getChildTextTrim("PORT-NAME");
        // An absent DIAL-IN-ONLY element reads as false, and absent PASSWORD or PORT-NAME elements
        // leave those fields null.
        dialInOnly = Boolean.valueOf(baseElem.getChildTextTrim("DIAL-IN-ONLY"));
        // Clears baseElem's children after reading.
        baseElem.removeContent();
    }
}
