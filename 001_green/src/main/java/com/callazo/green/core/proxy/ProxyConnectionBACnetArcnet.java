/*
 * Connection proxy for the BACNET_ARCNET connection type, which adds a network node choice and two
 * flags, disable-field-events and monitored, to the base connection data. copyFrom reads these
 * from child nodes into fields. applyValues writes them onto the newly created node, and the XML
 * methods map them to NETWORK-NODE, DISABLE-FIELD-EVENTS and MONITORED elements.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionBACnetArcnet extends ProxyConnection
{
    private String networkNode;
    private boolean disableFieldEvents;
    private boolean monitored;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        // All three children must exist and be readable. A missing child or an unreadable value
        // aborts the whole copy with a CopyException.
        try
        {
            networkNode = targetNode.getChild("network_node").getValueString();
            disableFieldEvents = ((CoreBooleanNode)targetNode.getChild("disable_field_events")).getValue();
            monitored = ((CoreBooleanNode)targetNode.getChild("monitored")).getValue();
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
            // A null network node, for example from XML without a NETWORK-NODE element, leaves the
            // target's own value in place.
            if (networkNode != null)
            {
                try
                {
                    // The value is set as an attribute, which rejects values the target does not
                    // offer. That rejection is swallowed, so the target keeps its default instead
                    // of failing the paste.
                    targetNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
                }
                catch (CJDataValueException e)
                {
                    // target has different network node choices than source
                }
            }
            ((CoreBooleanNode)targetNode.getChild("disable_field_events")).setValue(disableFieldEvents);
            ((CoreBooleanNode)targetNode.getChild("monitored")).setValue(monitored);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    /**
     * The same clone source that createConnection matches to choose this class.
     */
    protected String getCloneSource()
    {
        return ConnectionType.BACNET_ARCNET.getCloneSource();
    }

    /**
     * getXmlElementName returns this array's only entry.
     */
    static final String[] xmlElementNames = {"CONNECTION-BACNET-ARCNET"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        if (networkNode != null)
            JDomHelper.addChildWithText(baseElem, "NETWORK-NODE", networkNode);
        JDomHelper.addChildWithText(baseElem, "DISABLE-FIELD-EVENTS", String.valueOf(disableFieldEvents));
        JDomHelper.addChildWithText(baseElem, "MONITORED", String.valueOf(monitored));
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        // getChildTextTrim yields null for an absent element. Boolean.valueOf(null) is false, so
        // missing flag elements read as false.
        networkNode = baseElem.getChildTextTrim("NETWORK-NODE");
        disableFieldEvents = Boolean.valueOf(baseElem.getChildTextTrim("DISABLE-FIELD-EVENTS"));
        monitored = Boolean.valueOf(baseElem.getChildTextTrim("MONITORED"));
        // Clears every remaining child once this class has taken what it needs.
        baseElem.removeContent();
    }
}
