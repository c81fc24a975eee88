package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

/**
 * Holds the port name and monitored flag of one BACnet Rnet connection and moves them between a
 * core node tree and XML. copyFrom reads them from the node's children and applyValues writes them
 * back. toXmlElement and fromXmlElement use child elements of one JDOM element instead. The
 * superclass handles the shared connection values first in every direction.
 */
public class ProxyConnectionBACnetRnet extends ProxyConnection {

    private String portName;
    private boolean monitored;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            // The monitored child must be a CoreBooleanNode, and a missing child ends the copy as
            // a CopyException.
            monitored = ((CoreBooleanNode) thisNode.getChild("monitored")).getValue();
            portName = thisNode.getChild("portname").getValueString();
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
            thisNode.getChild("portname").setValueString(portName);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.BACNET_RNET.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-BACNET-RNET"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        // The superclass receives element twice, so all children, shared and Rnet-specific, are
        // added to that single element.
        super.toXmlElement(element, element);

        // A null port name writes no child, and fromXmlElement then reads it back as null.
        if (portName != null) {
            JDomHelper.addChildWithText(element, "PORT-NAME", portName);
        }
        JDomHelper.addChildWithText(element, "MONITORED", String.valueOf(monitored));
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        portName = element.getChildTextTrim("PORT-NAME");
        // Boolean.valueOf returns true only for the text true in any letter case, so "TRUE" gives
        // true and a missing or "yes" child gives false.
        monitored = Boolean.valueOf(element.getChildTextTrim("MONITORED"));

        // Runs after both reads, leaving element empty once its values are held in fields.
        element.removeContent();

    }

}
