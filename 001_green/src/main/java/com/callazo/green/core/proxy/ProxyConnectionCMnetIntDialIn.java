/*
 * Holds the port name and dial-in-only flag of one CMnet internal dial-in connection. copyFrom
 * reads them from a CoreNode's children, applyValues writes them back, and toXmlElement and
 * fromXmlElement carry them as child elements of one JDOM element. The superclass always handles
 * its shared values first.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Element;

public class ProxyConnectionCMnetIntDialIn extends ProxyConnection {

    private String portName;
    /**
     * Stays false unless copyFrom reads true from the node or fromXmlElement reads "true" from the
     * XML.
     */
    private boolean dialInOnly;

    protected void copyFrom(CopyContextImpl context, CoreNode thisNode) throws CopyException
    {
        super.copyFrom(context, thisNode);

        try
        {
            portName = thisNode.getChild("portname").getValueString();
            // The "dialinonly" child must be a CoreBooleanNode; its absence becomes a
            // CopyException.
            dialInOnly = ((CoreBooleanNode) thisNode.getChild("dialinonly")).getValue();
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
            // Writes into the node built during create, so a child absent there becomes a
            // PasteException.
            thisNode.getChild("portname").setValueString(portName);
            ((CoreBooleanNode) thisNode.getChild("dialinonly")).setValue(dialInOnly);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
        }
    }

    protected String getCloneSource() {
        return ConnectionType.CMNET_INTERNAL_DIALIN.getCloneSource();
    }

    static final String[] xmlElementNames = { "CONNECTION-CMNET-INTDIALIN"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element element, Element detailsElement) {
        super.toXmlElement(element, element);

        // A null port name is left out of the XML, and reading it back then yields null again.
        if (portName != null) {
            JDomHelper.addChildWithText(element, "PORT-NAME", portName);
        }
        JDomHelper.addChildWithText(element, "DIAL-IN-ONLY", String.valueOf(dialInOnly));
    }

    @Override
    public void fromXmlElement(Element element, Element detailsElement) throws XMLInputException {
        super.fromXmlElement(element, element);

        portName = element.getChildTextTrim("PORT-NAME");
        // Any text other than "true", ignoring case, including an absent child, reads as false.
        dialInOnly = Boolean.valueOf(element.getChildTextTrim("DIAL-IN-ONLY"));

        // Removes all children from element after both readers have finished with it.
        element.removeContent();

    }

}
