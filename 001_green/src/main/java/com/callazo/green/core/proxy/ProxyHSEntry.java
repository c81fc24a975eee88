/*
 * Represents one entry of the "/trees/config/serverlist" configuration list, identified by its
 * display names and address. copy reads both from a live node, and the XML methods carry them
 * through a clip. paste adds an entry to the server list only when no existing entry already has
 * the same address.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import org.jdom.Element;

/** Represents a heirarchical server entry known to the master server */
public class ProxyHSEntry extends ProxyObject
{
    private DisplayNames dispNames;
    private String ipAddress;

    protected void copy(CopyContextImpl context, CoreNode target)
            throws CopyException
    {
        dispNames = DisplayNames.copy(context, target);
        try
        {
            // A missing "address" child turns into a CopyException; the display names have already
            // been read by then.
            ipAddress = target.getChild("address").getValueString();
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Error finding IP Address for "+target+" reason: " + e.getMessage(), e);
        }
    }

    protected void paste(PasteContextImpl context, CoreNode target)
            throws PasteException
    {
        // The node passed in is replaced, so entries always go under the session's server list.
        target = target.getSession().getExpectedNode("/trees/config/serverlist");
        for (CoreNode entry : target.getChildren())
        {
            try
            {
                String addr = entry.getChild("address").getValueString();
                // An equal address means the server is already known, so paste returns without any
                // change and an address is never listed twice. With a null ipAddress no entry
                // matches, and a new one is always created.
                if (addr != null && addr.equals(ipAddress)) return;
            }
            catch (CoreNotFoundException e)
            {
                // An entry lacking an address child is logged and skipped rather than ending the
                // scan.
                CJProduct.logFault("Error finding expected child of HSENTRY: ", e);
            }
        }
        // entry doesn't exist so create a new one
        try
        {
            // The new child is expected to have an "address" child as soon as it is created; if it
            // does not, the paste fails with a PasteException after the display names were already
            // pasted.
            CoreNode newEntry = target.createNewChild();
            dispNames.paste(context, newEntry);
            newEntry.getChild("address").setValueString(ipAddress);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Error creating new HS Entry: "+e.getMessage(), e);
        }
    }

    public int getTreeType()
    {
        return TreeType.CFG;
    }

// XML support

    static final String[] xmlElementNames = new String[] {
        "HS-ENTRY"
    };

    // override
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    protected void toXmlElement(Element elem)
    {
        super.toXmlElement(elem);
        dispNames.toXmlElement(elem);
        JDomHelper.addChildWithText(elem, "IP-ADDRESS", ipAddress);
    }

    protected void fromXmlElement(Element elem)
            throws XMLInputException
    {
        super.fromXmlElement(elem);
        dispNames = DisplayNames.fromXmlElement(elem);
        ipAddress = elem.getChildTextTrim("IP-ADDRESS");
    }
}
