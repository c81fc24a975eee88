/*
 * Connection proxy for the BACNET_EXTERNAL_DIALOUT connection type. It adds a via-connection name,
 * a network node choice, an establishment timeout and an idle disconnect time to the base
 * connection data. copyFrom reads these four child values into fields, and applyValues writes them
 * onto the created node. The XML methods map them to VIA-CONNECTION, NETWORK-NODE,
 * ESTABLISHMENT-TIMEOUT and IDLE-DISCONNECT-TIME elements.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionBACnetExtDialOut extends ProxyConnection
{
    private String viaConnection;
    private String networkNode;
    private int establishmentTimeout;
    private int idleDisconnect;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);
        
        // All four children are required on the node being copied. A missing one or a corrupt
        // value aborts the copy with a CopyException.
        try
        {
            viaConnection = targetNode.getChild("via_connection").getValueString();
            networkNode = targetNode.getChild("network_node").getValueString();
            establishmentTimeout = ((CoreIntegerNode)targetNode.getChild("establishment_timeout")).getValue();
            idleDisconnect = ((CoreIntegerNode)targetNode.getChild("idledisconnect")).getValue();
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
            // The via-connection value is written as text, unlike the network node, and is not
            // checked against any list of choices here.
            targetNode.getChild("via_connection").setValueString(viaConnection);

            if (networkNode != null)
            {
                try
                {
                    // A network node value the target does not offer raises CJDataValueException,
                    // which is swallowed. The target then keeps its own node while the other
                    // values are still applied.
                    targetNode.getChild("network_node").setAttribute(CoreNode.VALUE, networkNode);
                }
                catch (CJDataValueException e)
                {
                    // oops, different network node choices
                }
            }
            ((CoreIntegerNode)targetNode.getChild("establishment_timeout")).setValue(establishmentTimeout);
            ((CoreIntegerNode)targetNode.getChild("idledisconnect")).setValue(idleDisconnect);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    /**
     * Matches the ConnectionType that createConnection uses to choose this class.
     */
    protected String getCloneSource()
    {
        return ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource();
    }

    static final String[] xmlElementNames = {"CONNECTION-BACNET-EXTDIALOUT"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        // Text fields are written only when set, while both integers are always written.
        if (viaConnection != null)
            JDomHelper.addChildWithText(baseElem, "VIA-CONNECTION", viaConnection);
        if (networkNode != null)
            JDomHelper.addChildWithText(baseElem, "NETWORK-NODE", networkNode);
        JDomHelper.addChildWithText(baseElem, "ESTABLISHMENT-TIMEOUT", String.valueOf(establishmentTimeout));
        // The idledisconnect child is written under the element name IDLE-DISCONNECT-TIME, and
        // fromXmlElement reads the same name back.
        JDomHelper.addChildWithText(baseElem, "IDLE-DISCONNECT-TIME", String.valueOf(idleDisconnect));
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        // The two text fields come back as null when their elements are absent.
        viaConnection = baseElem.getChildTextTrim("VIA-CONNECTION");
        networkNode = baseElem.getChildTextTrim("NETWORK-NODE");
        // Both timeout elements must be present with integer text. Integer.valueOf throws
        // NumberFormatException on null or non-numeric text, so an element like
        // ESTABLISHMENT-TIMEOUT holding 30 gives 30.
        establishmentTimeout = Integer.valueOf(baseElem.getChildTextTrim("ESTABLISHMENT-TIMEOUT"));
        idleDisconnect = Integer.valueOf(baseElem.getChildTextTrim("IDLE-DISCONNECT-TIME"));
        // Removes all children once the values are read.
        baseElem.removeContent();
    }

}
