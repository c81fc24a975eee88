/*
 * Stands for a hierarchical-server link node: a server link (node type 68, element
 * "HS-SERVER-LINK") or a navigation link (node type 67, element "HS-NAVIGATION-LINK"), fixed by
 * the constructor. On copy it records the address of the server-list entry the link points to. On
 * paste, create first checks this server's hierarchical-server role and may skip the link.
 * applyValues then reattaches the link to the server-list entry with the same address. That
 * address travels through XML as SERVER-ADDRESS.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.hierserv.HSUtil;

import org.jdom.Element;

/** Represents a connection to another server */
public class ProxyHSLink extends ProxyBaseNode
{
    private static final short TYPE_SERV_LINK = 1;
    private static final short TYPE_NAV_LINK = 2;
    /**
     * Set only by the constructors, always to one of the two constants above; getCloneSource and
     * getXmlElementName switch on it.
     */
    private short type;
    private String ipAddress;

    public ProxyHSLink(CoreNode node)
    {
        switch(node.getNodeType())
        {
        case 67:    // navigation link node
            type = TYPE_NAV_LINK;
            break;
        case 68:    // server link node
            type = TYPE_SERV_LINK;
            break;
        default:
            throw new CJRuntimeException("Unexpected node type ("+NodeType.toString(node.getNodeType())+") for node: "+node);
        }
    }

    public ProxyHSLink(String xmlElementName)
    {
        // Compares case-insensitively against the registered names, with index 0 for the server
        // link and index 1 for the navigation link; any other name throws.
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0])) {
            type = TYPE_SERV_LINK;
        } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1])) {
            type = TYPE_NAV_LINK;
        } else {
            throw new CJRuntimeException("Unhandled element name: "+xmlElementName);
        }
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        try
        {
            // The link's HSVALUE attribute names its server-list entry, which is passed to
            // context.ensure under the key "hsentry" before its address is read.
            CoreNode hsentry = targetNode.getCoreNodeAttribute(CoreNode.HSVALUE);
            context.ensure(this, hsentry, "hsentry", hsentry.getReferenceName());
            ipAddress = hsentry.getChild("address").getValueString();
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Error finding configuration node for "+targetNode+" reason: " + e.getMessage());
        }
    }

    protected CoreNode create(PasteContextImpl context, CoreNode parent, String refName) throws PasteException
    {
        // The checks run in order: enabled, then server-link role, then navigation-link role. Each
        // failure reports a problem under its own conflict constant and returns null, so the link
        // is skipped instead of failing the whole paste.
        if (!HSUtil.isEnabled(parent.getSession()))
        {
            String typeStr = type == TYPE_SERV_LINK ? "server link" : "navigation link";
            context.problemFound(ProxyConflictConstant.HS_DISABLED, null,
                    "Heirarchical servers is not enabled, skipping import of "+typeStr+" "+
                    refName+" at "+parent.getPath());
            return null;
        }
        if (type == TYPE_SERV_LINK && !HSUtil.isParentHS(parent.getSession()))
        {
            // only parent servers may have server links
            context.problemFound(ProxyConflictConstant.HS_SERVLINK_NOT_ALLOWED, null,
                    "Server links not allowed for child heirarchical servers, skipping import of "+
                    refName+" at "+parent.getPath());
            return null;
        }
        if (type == TYPE_NAV_LINK && !HSUtil.isChildHS(parent.getSession()))
        {
            // only child servers may have navigation links
            context.problemFound(ProxyConflictConstant.HS_NAVLINK_NOT_ALLOWED, null,
                    "Navigation links not allowed for parent heirarchical servers, skipping import of "+
                    refName+" at "+parent.getPath());
            return null;
        }
        return super.create(context, parent, refName);
    }

    protected void applyValues(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
    {
        super.applyValues(contextImpl, targetNode);
        // The link is rebound by address, not by the copied entry node: the first server-list
        // child whose address equals ipAddress wins, for example one that ProxyHSEntry.paste found
        // or created.
        CoreNode entries = targetNode.getSession().getExpectedNode("/trees/config/serverlist");
        CoreNode matchedEntry = null;
        for (CoreNode entry : entries.getChildren())
        {
            try
            {
                String addr = entry.getChild("address").getValueString();
                if (addr != null && addr.equals(ipAddress))
                {
                    matchedEntry = entry;
                    break;
                }
            }
            catch (CoreNotFoundException e)
            {
                // An entry without an address child is logged and skipped, and the search goes on.
                CJProduct.logFault("Error finding expected child of HSENTRY: ", e);
            }
        }
        if (matchedEntry != null) {
            targetNode.setCoreNodeAttribute(CoreNode.HSVALUE, matchedEntry);
        } else {
            // With no matching entry the paste fails here, after super.applyValues has already run
            // on the target node.
            throw new PasteException("Cannot locate server entry for this link");
        }
    }

    protected String getCloneSource()
    {
        // Server links clone "/defs/core/new_serv" and navigation links "/defs/core/new_nav". The
        // exception below is not reached while the constructors are the only writers of type.
        switch (type)
        {
            case TYPE_SERV_LINK:
                return "/defs/core/new_serv";
            case TYPE_NAV_LINK:
                return "/defs/core/new_nav";
        }
        throw new IllegalStateException("Device type ("+ type +") not handled");
    }

    public int getTreeType()
    {
        return TreeType.GEO;
    }

// XML support

    static final String[] xmlElementNames = new String[] {
        "HS-SERVER-LINK",
        "HS-NAVIGATION-LINK"
    };

    // override
    protected String getXmlElementName()
    {
        switch (type)
        {
            case TYPE_SERV_LINK:
                return xmlElementNames[0];
            case TYPE_NAV_LINK:
                return xmlElementNames[1];
        }
        throw new IllegalStateException("Device type ("+ type +") not handled");
    }

    protected void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);
        // The address goes into the parameter element, the same element fromXmlElement reads it
        // back from.
        JDomHelper.addChildWithText(paramElem, "SERVER-ADDRESS", ipAddress);
    }

    protected void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);
        ipAddress = paramElem.getChildTextTrim("SERVER-ADDRESS");
    }

}
