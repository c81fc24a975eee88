/*
 * Mirrors a geographic or network tree root as a proxy that can be captured from a data session,
 * written to and read from XML, and rebuilt in another session. copy reads notations, display
 * names, view files and default views, plus the server address when the root is flagged as a
 * hierarchical server, then recursively builds one child proxy per filtered child node.
 * toXmlElement writes these values into a "<element>-PARAMETERS" child followed by the child
 * proxies, and fromXmlElement reads the same layout back. paste resolves $geo or $net, re-links
 * the matching server list entry by address, then applies the stored values and pastes every child
 * into that tree. copy or fromXmlElement must run first, because paste and toXmlElement only
 * consume the fields those two methods fill.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyTree
        extends ProxyObject {
    private static final short TYPE_GEO_TREE = 0;
    private static final short TYPE_NET_TREE = 2;

    /**
     * Holds TYPE_GEO_TREE or TYPE_NET_TREE; getTreeType, paste and getXmlElementName each branch
     * on it.
     */
    private short type;
    /**
     * Set true by the node constructor only for a GEO root whose node type is 66, or by
     * fromXmlElement when the IS-HEIRARCHICAL-SERVER marker is present.
     */
    private boolean isHeirarchicalServer;
    /**
     * Filled from the "address" child of the HSVALUE entry; paste compares it by string equality
     * against each server list entry.
     */
    private String hsAddress;
    protected DisplayNames dispNames;
    private String notations;
    private List viewFiles;
    /**
     * Starts empty, so a tree with no captured children pastes and serialises only its own
     * settings.
     */
    protected List children = new ArrayList(0);
    private List defaultViews;

    /**
     * Rejects any node that is not a tree root, and any tree type other than GEO or NET; a NET
     * root never sets the hierarchical-server flag.
     */
    public ProxyTree(CoreNode node) {
        if (!TreeType.isTreeRoot(node))
            throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(node.getNodeType()) + ") for tree: " + node.getFullPath());

        switch (node.getTreeType()) {
            case TreeType.GEO:
                type = TYPE_GEO_TREE;
                isHeirarchicalServer = node.getNodeType() == 66;
                break;
            case TreeType.NET:
                type = TYPE_NET_TREE;
                break;
            default:
                throw new CJRuntimeException("Unexpected tree type ("
                        + TreeType.getDisplayNameForDebugPurposesOnly(node.getTreeType())
                        + ") for tree: " + node.getFullPath());
        }


    }

    @Override
    public int getTreeType() {
        // Any type other than TYPE_GEO_TREE reports NET.
        if (type == TYPE_GEO_TREE)
            return TreeType.GEO;
        else
            return TreeType.NET;

    }

    public List getChildren() {
        return children;
    }

    /**
     * Matches case-insensitively against xmlElementNames, so "geographic" gives TYPE_GEO_TREE; the
     * hierarchical-server flag stays false until fromXmlElement reads it.
     */
    public ProxyTree(String xmlElementName) {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_GEO_TREE;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_NET_TREE;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode target)
            throws CopyException {
        if (isHeirarchicalServer) {
            try {
                // A root without a reachable HSVALUE entry or address child ends in a
                // CopyException carrying the lookup's message.
                CoreNode hsentry = target.getCoreNodeAttribute(CoreNode.HSVALUE);
                context.ensure(this, hsentry, "hsentry", hsentry.getReferenceName());
                hsAddress = hsentry.getChild("address").getValueString();
            } catch (CoreNotFoundException e) {
                throw new CopyException("Error finding heirarchical server configuration info for " + target + ".  Reason: " + e.getMessage());
            }
        }

        notations = target.getAttribute(CoreNode.NOTATIONS);

        dispNames = DisplayNames.copy(context, target);

        viewFiles = ViewFile.copyList(context, this, target);

        defaultViews = DefaultViewStruct.copyList(context, this, target);

        // Only children accepted by the context's filter are captured; each child copies itself
        // (and so its own subtree) before being appended, so the list keeps the filter's order.
        for(Iterator iter = context.filterCoreNodes(target).iterator(); iter.hasNext();) {
            CoreNode childNode = (CoreNode)iter.next();
            ProxyObject child = ProxyFactory.createProxy(childNode);
            child.copy(context, childNode);
            children.add(child);
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent)
            throws PasteException {
        CoreNode tree;
        switch (type) {
            case TYPE_GEO_TREE:
                // The paste location comes from the session, not from parent, which only supplies
                // the session.
                tree = parent.getSession().getExpectedNode("$geo");
                break;
            case TYPE_NET_TREE:
                tree = parent.getSession().getExpectedNode("$net");
                break;
            default:
                throw new IllegalStateException("Type " + type + " is unexpected for a ProxyTree");
        }


        if (isHeirarchicalServer) {
            CoreNode entries = parent.getSession().getExpectedNode("/trees/config/serverlist");
            CoreNode matchedEntry = null;
            // Scans the server list in order: entries whose address is null are skipped, and
            // entries missing an address child are logged and skipped; the first equal address
            // wins.
            for (Object anEntry : entries.getChildren()) {
                CoreNode entry = (CoreNode) anEntry;
                try {
                    String addr = entry.getChild("address").getValueString();
                    if (addr == null)
                        continue;
                    if (addr.equals(hsAddress)) {
                        matchedEntry = entry;
                        break;
                    }
                } catch (CoreNotFoundException e) {
                    CJProduct.logFault("Error finding expected child of HSENTRY: ", e);
                    // Continue with the next entry
                }
            }

            if (matchedEntry == null)
                throw new PasteException("Cannot locate heirarchical server entry for address " + hsAddress);
            // The geographic root becomes node type 66 only once the entry is found, so a failed
            // paste leaves it unchanged.
            HSUtil.setGeoTreeNodeType(parent.getSession(), (short) 66);
            tree.setCoreNodeAttribute(CoreNode.HSVALUE, matchedEntry);
        }

        try {
            if (notations != null)   // paranoia
                tree.setAttribute(CoreNode.NOTATIONS, notations);
        } catch (CJDataValueException e) {
            throw new PasteException(e.getMessage());
        }

        if (dispNames != null)
            dispNames.paste(context, tree);

        ViewFile.pasteList(context, tree, viewFiles);

        DefaultViewStruct.pasteList(context, tree, defaultViews);

        // Children are pasted under the resolved tree node, not under the parent argument.
        for (Object aChildren : children) {
            ProxyObject childProxy = (ProxyObject) aChildren;
            childProxy.paste(context, tree);
        }
    }


    static final String[] xmlElementNames = {"GEOGRAPHIC", "NETWORK"};

    @Override
    public String getXmlElementName() {
        switch (type) {
            case TYPE_GEO_TREE:
                return xmlElementNames[0];
            case TYPE_NET_TREE:
                return xmlElementNames[1];
            default:
                throw new IllegalStateException("Type " + type + " is unexpected for a ProxyTree");
        }
    }

    @Override
    public void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);

        // For a GEOGRAPHIC element this adds GEOGRAPHIC-PARAMETERS, the name fromXmlElement looks
        // up.
        Element paramElem = JDomHelper.addChild(baseElem, baseElem.getName() + "-PARAMETERS");

        if (notations != null)
            JDomHelper.addChildWithText(paramElem, "NOTATIONS", notations);

        if (dispNames != null)
            dispNames.toXmlElement(paramElem);

        if (isHeirarchicalServer) {
            JDomHelper.addChild(paramElem, "IS-HEIRARCHICAL-SERVER");
            JDomHelper.addChildWithText(paramElem, "SERVER-ADDRESS", hsAddress);
        }

        ViewFile.toXmlElement(paramElem, viewFiles);

        DefaultViewStruct.toXmlElement(paramElem, defaultViews);

        // Drops the parameters element when nothing was written into it, so the output then holds
        // only child proxies.
        if (paramElem.getContent().isEmpty())
            paramElem.detach();


        for(Object o : children){
            ProxyObject proxy = (ProxyObject)o;
            Element elemChild = createToXmlElement(proxy);
            baseElem.addContent(elemChild);
        }

    }

    @Override
    public void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);

        // When the parameters element is absent, notations, display names, view files, default
        // views and the hierarchical flag keep their defaults.
        Element paramElem = baseElem.getChild(baseElem.getName() + "-PARAMETERS");
        if (paramElem != null) {
            notations = paramElem.getChildTextTrim("NOTATIONS");
            dispNames = DisplayNames.fromXmlElement(paramElem);
            viewFiles = ViewFile.fromXmlElement(paramElem);
            defaultViews = DefaultViewStruct.fromXmlElement(paramElem);
            isHeirarchicalServer = paramElem.getChild("IS-HEIRARCHICAL-SERVER") != null;
            if (isHeirarchicalServer)
                hsAddress = paramElem.getChildTextTrim("SERVER-ADDRESS");
        }

        // Every child element except the parameters element becomes a child proxy; the identity
        // check also handles a null paramElem, in which case all children are taken.
        for(Object o: baseElem.getChildren()){
            Element elemChild = (Element)o;
            if( elemChild == paramElem)
                continue;
            ProxyObject proxy = createFromXmlElement(elemChild);
            children.add(proxy);
        }
    }
}
