/*
 * Holds a network node's settings as a detached proxy so they can be copied from one core network,
 * carried through XML and pasted onto another. copyFrom reads the network number, media type and
 * top-level connection reference name from a CoreNetwork, and toXmlElement and fromXmlElement
 * write and read the same three values. applyValues writes them back, giving the network a new
 * number when the wanted one is already taken, and, when ConnectionManager is initialized,
 * schedules binding for commit. The private type code picks the element name, the clone template
 * and the node type used for number checks.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.handler.OnCommitHandler;

import org.jdom.Element;

public class ProxyNetworkNode extends ProxyBaseNode
{
    /**
     * The three type codes are also the indexes into xmlElementNames, so the constructor,
     * getXmlElementName and these constants must stay in step.
     */
    private static final short TYPE_BACNET_NETWORK = 0;
    private static final short TYPE_CMNET_NETWORK = 1;
    private static final short TYPE_CCN_NETWORK = 2;

    private MediaType mediaType;
    private String connection;
    /**
     * -1 means no number is known. applyValues then sets no number, and toXmlElement writes no
     * NETWORK-NUMBER element.
     */
    private int networkNumber = -1;
    private short type;

    /**
     * Only the type is taken from the node here; the other fields stay unset until copyFrom fills
     * them.
     */
    public ProxyNetworkNode(CoreNetwork node)
    {
        type = getTypeFromNodeType(node.getNodeType());
    }

    /**
     * Matching ignores case, so "bacnet-network" also gives the BACnet type. Any other name fails
     * at once rather than leaving an unusable type.
     */
    public ProxyNetworkNode(String xmlElementName)
    {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_BACNET_NETWORK;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_CMNET_NETWORK;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2]))
            type = TYPE_CCN_NETWORK;
        else
            throw new CJRuntimeException("Unhandled element name: "+ xmlElementName);
    }


    /**
     * Inverse of getNodeTypeFromType, so a type code turns back into the same node type used for
     * the number checks in applyValues.
     */
    private short getTypeFromNodeType(short nodeType)
    {
        switch (nodeType)
        {
            case 202:
                return TYPE_BACNET_NETWORK;
            case 300:
                return TYPE_CMNET_NETWORK;
            case 600:
                return TYPE_CCN_NETWORK;
        }
        throw new CJRuntimeException("Unexpected node type ("+NodeType.toString(nodeType)+")");
    }

    private short getNodeTypeFromType(short type)
    {
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return 202;
            case TYPE_CMNET_NETWORK:
                return 300;
            case TYPE_CCN_NETWORK:
                return 600;
        }
        throw new CJRuntimeException("Unexpected type ("+type+")");
    }

    @Override
    public int getTreeType()
    {
        return TreeType.NET;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    public int getNetworkNumber()
    {
        return networkNumber;
    }

    public void setNetworkNumber(int number)
    {
        networkNumber = number;
    }

    public boolean isCMnet()
    {
        return type == TYPE_CMNET_NETWORK;
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        // The base class copies its state first; the network fields are layered on top.
        super.copyFrom(context, targetNode);

        CoreNetwork netNode = (CoreNetwork)targetNode;

        // For CMnet networks the number is not copied and stays at its prior value, -1 on a new
        // proxy, so applyValues will not assign one.
        if (type != TYPE_CMNET_NETWORK)
            networkNumber = netNode.getNetworkNumber();

        mediaType = MediaType.fromString(netNode.getAttribute(CoreNodeConstants.MEDIA_TYPE));

        // Only top-level networks have a CONNECTION child whose TARGET is read. If that child or
        // target is missing, CoreNotFoundException is swallowed and connection keeps its prior
        // value.
        if (netNode.isTopLevelNetwork())
        {
            try
            {
                CoreNode connNode = targetNode.getChild(RefName.CONNECTION).getCoreNodeAttribute(CoreNode.TARGET);
                connection = connNode.getReferenceName();

                // The "noconnect" definition is not passed to context.ensure; any other connection
                // node is, under the name "connection".
                if (!connNode.getAttribute(CoreNode.DEFINITION).equals("/trees/config/connections/noconnect"))
                    context.ensure(this, connNode, "connection", connection);
            } catch (CoreNotFoundException ex)
            {
                // ignore
            }
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreNetwork netNode = (CoreNetwork)targetNode;

        // A negative number, such as the -1 default or a CMnet copy, leaves the target's existing
        // number untouched.
        if (networkNumber >= 0)                 // if we are PREPARED TO SET a network number
        {
            // top-level BACnet/IP networks skip the uniqueness check
            final boolean ignoreCheck = netNode.isTopLevelNetwork() && mediaType == MediaType.BACNET_IP;

            // Example: the proxy wants 5 and another network of the same node type already uses 5.
            // getNextNetworkNumber returns a free number, say 7, which is then set, and a
            // NETWORK_NUMBER conflict records "5" and "7". The paste rule
            // IGNORE_NETWORK_UNIQUENESS skips this check.
            if (!ignoreCheck
                    && !context.getRules().hasRule(PasteRules.IGNORE_NETWORK_UNIQUENESS)
                    && !CoreNetwork.isUniqueNetworkNumber(netNode.getSession(), getNodeTypeFromType(type), networkNumber))
            {
                // the network number we wanted to set is already in use
                int oldNetworkNumber = networkNumber;

                networkNumber = CoreNetwork.getNextNetworkNumber(netNode.getSession(), getNodeTypeFromType(type));

                context.conflictFound(ProxyConflictConstant.NETWORK_NUMBER, targetNode, Integer.toString(oldNetworkNumber), Integer.toString(networkNumber));
            }

            netNode.setNetworkNumber(networkNumber);
        }

        try
        {
            // A value the node rejects becomes a PasteException, which stops the paste at this
            // step.
            netNode.setAttribute(CoreNodeConstants.MEDIA_TYPE, mediaType.toString());
        } catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid MEDIA_TYPE \""+mediaType+"\": "+ex);
        }

        // The connection is found by reference name under the connections tree. If the path cannot
        // be evaluated or found, the existing TARGET is left as it is.
        if (connection != null && netNode.isTopLevelNetwork())
        {
            try
            {
                String connPath = "/trees/config/connections/" + connection;

                CoreNode conn = targetNode.evalToNode(connPath);

                targetNode.getChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, conn);
            }
            catch (CoreExpressionException ex) {
                // ignore
            }
            catch (CoreNotFoundException ex) {
                // ignore
            }
        }

        // Binding runs as an on-commit task, after the session commits. Any CJException from it is
        // swallowed, so a failed binding does not undo the paste.
        if (ConnectionManager.isInitialized()) {
            final CoreNode network = netNode;
            netNode.getSession().addNewOnCommitTask(new OnCommitHandler() {
                public void doWork() {
                    try {
                        StaticBindingUtility.bindNetwork(network);
                    } catch (CJException e) {
                        // ignore
                    }

                }
            });
        }
    }

    /**
     * Each type clones from its own template node path.
     */
    @Override
    protected String getCloneSource()
    {
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return "/defs/master/bacnet/new_network";
            case TYPE_CMNET_NETWORK:
                return "/defs/master/cmnet/new_network";
            case TYPE_CCN_NETWORK:
                return "/defs/master/carrier/new_network";
        }

        throw new IllegalStateException("Network type "+type+" not handled");
    }

    final static String[] xmlElementNames = {
            "BACNET-NETWORK",
            "CMNET-NETWORK",
            "CCN-NETWORK"
    };

    @Override
    public String getXmlElementName()
    {
        switch (type)
        {
            case TYPE_BACNET_NETWORK:
                return xmlElementNames[0];
            case TYPE_CMNET_NETWORK:
                return xmlElementNames[1];
            case TYPE_CCN_NETWORK:
                return xmlElementNames[2];
        }

        throw new IllegalStateException("Type "+type+" is unexpected for a ProxyNetworkNode");
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);
        // Each child element is written only when its value is present, so a round trip through
        // fromXmlElement leaves absent values unset.
        if (mediaType != null)
            JDomHelper.addChildWithText(paramElem, "MEDIA-TYPE", mediaType.toString());
        if (connection != null)
            JDomHelper.addChildWithText(paramElem, "CONNECTION", connection);
        if (networkNumber != -1)
            JDomHelper.addChildWithText(paramElem, "NETWORK-NUMBER", String.valueOf(networkNumber));
    }

    @Override
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);
        // With no parameter element the fields keep what the base step and the constructor left.
        if (paramElem != null)
        {
            String mediaTypeStr = paramElem.getChildTextTrim("MEDIA-TYPE");
            mediaType = MediaType.fromString(mediaTypeStr);
            // A missing CONNECTION element gives null, which makes applyValues skip connection
            // resolution.
            connection = paramElem.getChildTextTrim("CONNECTION");
            String netNumberText = paramElem.getChildTextTrim("NETWORK-NUMBER");
            // A missing NETWORK-NUMBER keeps the current number. Text that is not an integer, such
            // as "12a", fails the whole read.
            if (netNumberText != null)
                try
                {
                    networkNumber = Integer.parseInt(netNumberText);
                }
                catch (NumberFormatException e)
                {
                    throw new XMLInputException("body of NETWORK-NUMBER tag must be an integer, was: "+ netNumberText);
                }
        }
    }
}
