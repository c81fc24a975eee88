package com.callazo.green.core.data;

import com.callazo.green.comm.AddressNotUniqueException;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.BBMDSetupException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class CoreNetwork extends WeakNode {

    private static final CJTrace trace = new CJTrace(CoreNetwork.class);

    public CoreNetwork(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    /**
     * Calls super then initDefaultConnection() if the start value of isTopLevelNetwork() has changed.
     * @param newParent the node to become the new parent of this node
     */
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException
    {
        // The default connection depends on whether the parent is a type 105 node. It is rebuilt
        // only when a move changes that.
        boolean wasTopLevel = isTopLevelNetwork();
        super.setParent(newParent);
        boolean isTopLevel = isTopLevelNetwork();
        if (wasTopLevel != isTopLevel)
            initDefaultConnection();
    }

    /**
     * Sets up the default connection of this network.
     */
    public abstract void initDefaultConnection();

    /**
     *  Sets the default connection attribute the same as the clone source of the <code>ConnectionType</code> that
     * is passed in, for a top level network node or a connection  of <code>ConnectionType.NO_CONNECT</code> for
     * a child network of a device node.  If no connection of the appropriate type exists in the tree, one
     * is created.
     * @param type      the ConnectionType of the clone source to use to get the connection of the default type.
     */
    protected void initDefaultConnectionHelper(ConnectionType type) {
        // Networks with no connection child have nothing to point at, so this is a no-op for them.
        if (!hasChild(RefName.CONNECTION)) return;

        CoreNode tildeConn = getExpectedChild(RefName.CONNECTION);
        final ConnectionType defaultType;
        // A network whose parent is not a type 105 node gets a NO_CONNECT connection. In both
        // cases, a missing connection is cloned from the default type's clone source.
        if (isTopLevelNetwork())
            defaultType = type;
        else
            defaultType = ConnectionType.NO_CONNECT;

        try {
            CoreNode myConnNode = ConnectionManager.findFirstConnectionOfType(defaultType , getSession());
            if (null == myConnNode) {
                CoreNode cloneSrc = session.getExpectedNode(defaultType.getCloneSource());
                CoreNode parent = session.getExpectedNode("/trees/config/connections");
                myConnNode = cloneSrc.clone(parent, parent.makeUniqueRefName(cloneSrc.getReferenceName()));
                // KEY is set to the clone's own full path, so the new connection is identified by
                // where it sits in the tree.
                myConnNode.setAttribute(KEY, myConnNode.getFullPath());
            }
            tildeConn.setCoreNodeAttribute(TARGET, myConnNode);
        } catch (CJException e) {
            final String msg = "Cannot init default connection for " + this;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);    
        }
    }

    static class NetworkNumberComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Subtracting the two values gives the right ordering only while the difference cannot
            // overflow an int. Unset numbers read as the attribute default.
            return (((CoreNode) o1).getIntAttribute(CoreNodeConstants.NETWORK_NUMBER) - ((CoreNode) o2).getIntAttribute(CoreNodeConstants.NETWORK_NUMBER));
        }
    }

    public List findMyPeerNetworks() 
    {
        // CMnet networks never have peers, so MAC checks for them see only this network's own
        // children.
        if (getMediaType() != MediaType.CMNET) 
        {
            int netNumber = getNetworkNumber();
            // The list from selectNodesByType is changed in place, so it has to be a list this
            // method may modify.
            List allNetworks = session.selectNodesByType(getNodeType());
            for (Iterator it = allNetworks.iterator(); it.hasNext();) {
                CoreNetwork network = (CoreNetwork) it.next();
                // This keeps only networks other than this one that share its network number.
                // Everything else is removed from the list.
                if (network != this && network.getNetworkNumber() == netNumber) continue;
                it.remove();
            }
            return allNetworks;    //remaining list contains the peer networks of this one
        }
        else {
            return new ArrayList(0);
        }
    }

    public MediaType getMediaType() {
        return MediaType.fromString(getAttribute(MEDIA_TYPE, "Unknown"));
    }

    public boolean isValidMacAddress(String macAddress) {
        try {
            CJCommUtility.parseMacAddressString(macAddress, getMediaType(), 0);
            return true;
        }
        catch (CJException e) {
            return false;
        }
    }

    public boolean isUniqueMacAddress(String macAddress, CoreNode ignoreNode) 
    {
        List peerNetworks = findMyPeerNetworks();
        // This list is added to and removed from later, so it must be modifiable.
        List physicalChildren = getChildrenByCategory(4096);

        for (Iterator it = peerNetworks.iterator(); it.hasNext();) {
            CoreNode network = (CoreNode) it.next();
            // Discovered peer networks are skipped here, but makeUniqueMacAddress below does not
            // skip them. A new address can therefore avoid a MAC that this check would still
            // accept.
            if (network.isDiscovered()) continue;
            physicalChildren.addAll(network.getChildrenByCategory(4096));
        }

        // Leaving out ignoreNode lets a node keep its current MAC without clashing with itself.
        if (ignoreNode != null)
            physicalChildren.remove(ignoreNode);

        try
        {
            return isMacAddressUnique(macAddress, getMediaType(), 0, physicalChildren);
        }
        catch(CJException e)
        {
            if (trace.general) trace.error("Exception: ", e);
            session.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, "Error: " + e.getMessage());
        }
        // A parse failure is logged and the address is reported as unique, so callers are not
        // blocked by malformed input.
        return true;
    }

    public String makeUniqueMacAddress(String macAddress, CoreNode ignoreNode) throws AddressNotUniqueException
    {
        List peerNetworks = findMyPeerNetworks();
        List physicalChildren = getChildrenByCategory(4096);

        for (Iterator it = peerNetworks.iterator(); it.hasNext();) {
            CoreNode network = (CoreNode) it.next();
            physicalChildren.addAll(network.getChildrenByCategory(4096));
        }

        if (ignoreNode != null)
            physicalChildren.remove(ignoreNode);

        try
        {
            return makeUniqueMacAddress(macAddress, getMediaType(), 0, physicalChildren);
        }
        catch(AddressNotUniqueException rethrown)
        {
            throw rethrown;
        }
        catch(CJException e)
        {
            if (trace.general) trace.error("Exception: ", e);
            session.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, "Error: " + e.getMessage());
        }
        // If the address cannot be parsed, the input string is returned unchanged after the error
        // is logged.
        return macAddress;
    }

    public String getNextMacAddress() throws AddressNotUniqueException
    {
        String macAddressBase = null;
        List children = getSortedChildren();
        // The sorted children are scanned from the end, so the last child with a valid MAC becomes
        // the base. makeUniqueMacAddress then moves up from that base to the next free address.
        for (int i = children.size() - 1; i >= 0; i--)
        {
            CoreNode node = (CoreNode) children.get(i);
            if (node.hasAttribute(MAC_ADDRESS))
            {
                String testMacAddress = node.getAttribute(MAC_ADDRESS);

                if (isValidMacAddress(testMacAddress))
                {
                    macAddressBase = testMacAddress;
                    break;
                }
            }
        }

        // With no usable MAC among the children, the search starts from the media type's initial
        // address.
        if (macAddressBase == null)
        {
            try
            {
                macAddressBase = getInitialMacAddressString(getMediaType());
            }
            catch(CommException e)
            {
                if (trace.general) trace.error("Exception: ", e);
                session.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, "Error: " + e.getMessage());
                throw new AddressNotUniqueException("Unable to find valid initial mac address");
            }
        }

        return makeUniqueMacAddress(macAddressBase, null);
    }

    /**
     * Return the value of the Network Number attribute of the node.
     * @return the network number of this trunk or -1 if not yet set.
     */
    public int getNetworkNumber() {
        return getIntAttribute(NETWORK_NUMBER, -1);
    }

    /**
     * Sets the value of the Network Number attribute of the node.
     * @param networkNum the new network number for this trunk.
     */
    public void setNetworkNumber(int networkNum) {
        setIntAttribute(NETWORK_NUMBER, networkNum);
    }

    /**
     * Returns the next unique network number for the node type specified.
     * For type 202 the search starts at the configured network number base.
     * For type 600 the search starts at 0.
     * For any other type a fault is logged and -1 is returned.
     * 
     * @param session the CoreDataSession which will be examined for unique network number.
     * @param nodeType (network type code see NodeType class.)
     * @return the next unique unused network number for the node type specified.
     */
    public static int getNextNetworkNumber(CoreDataSession session, short nodeType) {
        // For unsupported types, -1 stays as the start value. getNetworkNodeFromNumber never
        // matches a negative number, so -1 is returned at once.
        int nextNetworkNumber = -1;
        if (nodeType == 202) {
            CoreNode defNetNumBase = session.getExpectedNode("/trees/config/system/toolsettings/networknumber_base");
            nextNetworkNumber = defNetNumBase.getIntAttribute(VALUE);
        } else if (nodeType == 600) {
            nextNetworkNumber = 0;
        } else {
            CJProduct.logFault("getNextNetworkNumber not implemented for node type " + NodeType.toString(nodeType));
        }
        // Numbers go up one at a time until a free one is found. For example, with base 1 and
        // networks 1 and 2 in use, the result is 3.
        while (!isUniqueNetworkNumber(session, nodeType, nextNetworkNumber)) {
            nextNetworkNumber++;
        }
        return nextNetworkNumber;
    }

    /**
     * Returns true if the given number is not used by a network of the given
     * type the passed CoreDataSession.
     * 
     * @param session       the session to test in.
     * @param nodeType      the type of Network.
     * @param testNum       the Network Number needing to be confirmed as unique.
     * @return              true if the number is unique among the networks in this session, false otherwise.
     */
    public static boolean isUniqueNetworkNumber(CoreDataSession session, short nodeType, int testNum) {
        if (getNetworkNodeFromNumber(session, nodeType, testNum) == null) {
            return true;
        } else {
            return false;
        }
    }

    public static CoreNode getNetworkNodeFromNumber(CoreDataSession session, short nodeType, int testNum) {
        List networks = session.selectNodesByType(nodeType);
        for (int i = 0; i < networks.size(); i++) {
        	CoreNetwork network = (CoreNetwork) networks.get(i);
        	// For type 600, networks directly under a type 105 node are skipped, so they never use
        	// up a number.
        	if (nodeType == 600 && (network.getParent().getNodeType() == 105)) continue;
            int networkNumber = network.getNetworkNumber();
            // Negative numbers, including the -1 for an unset attribute, never count as a match.
            if (networkNumber >= 0 && networkNumber == testNum) {
                return network;
            }
        }
        return null;
    }

    /**
     * @return top-level networks of <code>session</code>: the network nodes of each customer site,
     * sorted, taken site by site in sorted site order.
     */
    public static List findTopLevelNetworks(CoreDataSession session)
    {
        ArrayList networks = new ArrayList();
        CoreNode net = session.getExpectedNode("$net");
        // Sites and their networks are both sorted, so the result has a stable order.
        List sites = CoreNode.sort(net.getChildrenByType((short) 105));

        for (Iterator iter = sites.iterator(); iter.hasNext();) {
            CoreNode site = (CoreNode) iter.next();
            networks.addAll(CoreNode.sort(site.getChildrenByCategory(32768)));
        }
        return networks;
    }

    public boolean isTopLevelNetwork() {
        // The parent must not be null. A node with no parent throws here.
        return getParent().getNodeType() == 105;
    }

    /**
     * Sets up the default connection after the tree has been cloned.
     */
    protected void treeCloned() {
        initDefaultConnection();
    }

    private void attributeOverride(NodeAttribute attr)
    {
        // only react to attribute changes when the node is in the tree and not in upgrade mode
        if (!isInTree(TreeType.NET) || CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
            return;

        // Discovered networks keep their connection when the media type changes. Only configured
        // ones get a new default.
        if(attr == MEDIA_TYPE && !isDiscovered())
            initDefaultConnection();

        if (attr == NETWORK_NUMBER || attr == MEDIA_TYPE)
        {
            List hwDeviceChildren = getChildrenByCategory(4096);
            if (attr == NETWORK_NUMBER)
            {
                // Tell all device nodes to re-set the link ref of the child compositions
                Iterator iter = hwDeviceChildren.iterator();
                while (iter.hasNext())
                {
                    CoreHWDevice device = (CoreHWDevice) iter.next();
                    if (device.hasChildrenOfType((short) 71))
                    {
                        device.maintainControlLinks();
                    }
                }
            }
            if (getNodeType() == 202)
            {
                // if this network is a BACnet/IP network, update BBMD info
                if (getMediaType() == MediaType.BACNET_IP) {
                    try {
                        // BBMD tables are refreshed only when the session context is not 0.
                        if (session.getContext() != CoreDataSession.CONTEXT_NORULE) {
                            BBMDSetup.updateBBMDStatusAll(getSession());
                        }
                    } catch (BBMDSetupException ex) {
                        if (trace.general) trace.error("Could not update BBMD tables when network number was changed. ", ex);
                        session.logError(ErrorNumber.UNKNOWN, "BBMD tables could not be update due to " + ex.getMessage());
                    }
                }
                // Mark Driver node as download needed
                CoreNode parent = getParent();
                // When this network sits under a device, that device's driver needs a new download
                // after a number or media change. A device without a "driver" child is treated as
                // an integrity error.
                if (parent != null && parent.isInCategory(4096))
                {
                    try {
                        ((CoreEquipmentNode) parent.getChild("driver")).markForDownload(false, true, false);
                    } catch (CoreNotFoundException e) {
                        if (trace.general) trace.error("Could not mark parent router " + parent + " for P download " +
                            "when network number was changed. ", e);
                        throw new CoreIntegrityException("Device node did not have a 'driver' child. " + parent);
                    }
                }
                Iterator iter = hwDeviceChildren.iterator();
                while (iter.hasNext())
                {
                    CoreNode device = (CoreNode) iter.next();
                    // Only child devices in category 256 have their drivers marked for download.
                    if (device.isInCategory(256))
                    {
                        try {
                            ((CoreEquipmentNode) device.getChild("driver")).markForDownload(false, true, false);
                        } catch (CoreNotFoundException e) {
                            if (trace.general) trace.error("Could not mark child router " + device + " for P download " +
                                "when network number was changed. ", e);
                            throw new CoreIntegrityException("Device node did not have a 'driver' child. " + device);
                        }
                    }
                }
            }
        }
    }

    public void setIntAttribute(NodeAttribute attr, int value) {
        super.setIntAttribute(attr, value);
        // The side effects run after the value is stored, so attributeOverride reads the new
        // value.
        attributeOverride(attr);
    }

    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException {
        super.setAttribute(attr, value);
        attributeOverride(attr);
    }

    /**
     * Return a mac address that is unique when compared to all macs in the list param.
     * @param macString the starting String representation of the mac address to be compared.
     * @param mediaType which MediaType the macString is represented by.
     * @param defaultPort Under what port to assume macString is.
     * @param nodesToCheck the List of nodes that have MAC Address attributes
     * @throws com.callazo.green.common.CJException on failure.
     * @return the String representation of a unique mac address.
     */
    public static String makeUniqueMacAddress(String macString, MediaType mediaType, int defaultPort, List nodesToCheck)
            throws CJException {
        byte[] mac = CJCommUtility.parseMacAddressString(macString, mediaType, defaultPort);
        List macList = nodesListToMacList(nodesToCheck, mediaType, defaultPort);

        // An address that is already free is returned exactly as given, without being turned into
        // bytes and back into text.
        if (!isMacAddressInList(mac, macList)) return macString;

        for (;;) {
            if (mediaType == MediaType.ARCNET) {
                // Arcnet, MS/TP and CMnet addresses use only the first byte, so the search stops
                // at 0xFF instead of wrapping to 0 and looping forever.
                if (mac[0] == (byte) 0xFF) throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for Arcnet media type.");
                // Masking with 0xFF treats the byte as unsigned before adding one. The earlier
                // check keeps the sum at 255 or below, so the cast back to byte never wraps.
                mac[0] = (byte) ((mac[0] & 0xFF) + 1);
            }
            else if (mediaType == MediaType.ETHERNET) {
                boolean foundOctetToIncrement = false;
                // Ethernet addresses count as a six-byte number with the last byte lowest. Bytes
                // holding 0xFF roll over to 0 and carry into the byte before, so 0-0-0-0-0-FF
                // becomes 0-0-0-0-1-0. All six bytes at 0xFF means no higher address exists.
                for (int i = 5; i >= 0; i--) {
                    if (mac[i] != (byte) 0xFF) {
                        mac[i] = (byte) ((mac[i] & 0xFF) + 1);
                        foundOctetToIncrement = true;
                        break;
                    }
                    else
                        mac[i] = 0;
                }
                if (!foundOctetToIncrement)
                    throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for Ethernet media type.");
            }
            else if (mediaType == MediaType.BACNET_IP) {
                boolean foundOctetToIncrement = false;
                for (int i = 3; i >= 0; i--) {
                    if (mac[i] != (byte) 0xFF) {
                        mac[i] = (byte) ((mac[i] & 0xFF) + 1);
                        foundOctetToIncrement = true;
                        break;
                    }
                    else
                        mac[i] = 0;
                }
                if (!foundOctetToIncrement)
                    throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for BACnet/IP media type.");
            }
            else if (mediaType == MediaType.MS_TP) {
                if (mac[0] == (byte) 0xFF) throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for MS/TP media type.");
                mac[0] = (byte) ((mac[0] & 0xFF) + 1);
            }
            else if (mediaType == MediaType.CMNET)
            {
                if (mac[0] == (byte) 0xFF) throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for CMnet media type.");
                mac[0] = (byte) ((mac[0] & 0xFF) + 1);
            }
            else if (mediaType == MediaType.CCN)
            {
                // CCN addresses top out at 0xEF, not 0xFF, so the search fails once that value is
                // reached. For example, a start of 0xEE that is taken tries 0xEF and then throws.
                if (mac[0] == (byte) 0xEF) throw new AddressNotUniqueException("Cannot find unique address after " + macString + " for CCN media type.");
                mac[0] = (byte) ((mac[0] & 0xFF) + 1);
            }
            else {
                throw new CommException("Can not make unique mac address: bad media_type: " + mediaType, CommException.ADDRESS_INVALID);
            }
            // Each candidate is checked against the same list, which is built once. The loop ends
            // at the first free address or through one of the throws above.
            if (!isMacAddressInList(mac, macList))
                break;
        }

        return CJCommUtility.createMacAddressString(mac, mediaType, defaultPort);
    }

    public static boolean isMacAddressUnique(String macString, MediaType mediaType, int defaultPort, List nodesToCheck)
            throws CJException {
        byte[] mac = CJCommUtility.parseMacAddressString(macString, mediaType, defaultPort);
        List macList = nodesListToMacList(nodesToCheck, mediaType, defaultPort);

        return !isMacAddressInList(mac, macList);
    }

    public static String getInitialMacAddressString(MediaType mediaType)
            throws CommException {
        String macString;
        // These are the starting addresses for each media type. Any media type not listed here
        // throws.
        if (mediaType == MediaType.ARCNET || mediaType == MediaType.MS_TP) macString = "2";
        else if (mediaType == MediaType.CMNET || mediaType == MediaType.CCN) macString = "1";
        else if (mediaType == MediaType.ETHERNET) macString = "0-0-0-0-0-0";
        else if (mediaType == MediaType.BACNET_IP) macString = "192.168.0.1";
        else {
            throw new CommException("Can not get initial mac address string: bad media_type: " + mediaType, CommException.ADDRESS_INVALID);
        }
        return macString;
    }

    // Map a List of Nodes to a List of equivalent macs for purposes of comparison
    private static List nodesListToMacList(List nodes, MediaType mediaType, int defaultPort)
            throws CJException {
        // Nodes with no MAC, or a MAC that cannot be parsed, are left out. Such nodes never block
        // an address.
        List macList = new ArrayList(nodes.size());
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            CoreNode node = (CoreNode) it.next();
            String nodeMacString = node.getAttribute(CoreNode.MAC_ADDRESS);
            if (nodeMacString == null) continue;
            try {
                byte[] nodeMac = CJCommUtility.parseMacAddressString(nodeMacString, mediaType, defaultPort);
                macList.add(nodeMac);
            }
            catch (CommException e) {
                //Just ignore bad mac address strings.
            }
        }
        return macList;
    }

    private static boolean isMacAddressInList(byte[] macAddress, List macList) {
        for (Iterator it = macList.iterator(); it.hasNext();) {
            byte[] mac = (byte[]) it.next();
            // Addresses are compared by their bytes with Arrays.equals, so different text forms of
            // the same address still count as equal.
            if (Arrays.equals(macAddress, mac)) return true;
        }
        return false;
    }
}
