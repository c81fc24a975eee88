package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.BACnetArcnetConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All the utility functions
 * related to static bindings
 *
 */

public class StaticBindingUtility
{
    private static final CJTrace trace = new CJTrace(StaticBindingUtility.class);
    
    private StaticBindingUtility()
    {
        
    }
    /**
     * Check whether static bindings is enabled.
     * @return true if static bindings are in use
     */
    public static boolean isEnabled()
    {
        // Read failures count as disabled, so dynamic binding is the fallback.
        try
        {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/use_static_bindings", CoreNode.VALUE, false);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
        }

        return false;
    }

    /**
     * Check whether we log binding conflict messages
     */
    public static boolean isLogBindingConflictsEnabled()
    {
        try
        {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/log_binding_conflicts", CoreNode.VALUE, false);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
        }

        return false;
    }

    /**
     * Establishes static bindings for all networks on this connection
     * @param connection the connection for which this method is being invoked.
     * @throws Exception 
     */
    public static void establishBindings(Connection connection) throws Exception
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List connectionNetworks = findNetworksWithConnection(connection, session);
            // Network bindings are always requested on this path.
            establishBindingsHelper(connection, connectionNetworks, true);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
            // A session failure is logged as a fault rather than thrown, so callers get no
            // exception for it.
            CJProduct.logFault("Could not get a session while establishing router cache. ",e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * This routine finds all the devices which act as peer cache for networks that connection has
     * @param connection the connection for which this method is being invoked.
     * @return device ids of the peer cache devices
     */
    public static Collection findPeerCacheGateways(Connection connection)
    {
        CoreDataSession session = null;
        Set peerCaches = new HashSet();
        
        try
        {
            session = CoreDataSession.open();
            List connectionNetworks = findNetworksWithConnection(connection, session);
            CoreNode network = null;
            
            for (Iterator iter = connectionNetworks.iterator(); iter.hasNext(); )
            {
                try
                {
                    network = (CoreNode)iter.next();
                    CoreSiteNode site = (CoreSiteNode)network.findMySite();
                    
                    CoreBACnetHWDevice groupCache = site.getGroupCacheNode();
                    if (groupCache != null)
                    {
                        // do not add groupcache node which is out of service.
                        if (groupCache.isOutOfService())
                        {
                            if (trace.verbose) trace.info("Device " + groupCache + " is marked as " +
                                "out-of-service and therefore will not be polled.");
                            continue;
                        }

                        String deviceId = groupCache.getDeviceId();
                        peerCaches.add(deviceId);
                    }
                }
                catch (CoreNotFoundException e)
                {
                    // A network with no site is logged and skipped, and the remaining networks are
                    // still checked.
                    if (trace.on) { trace.error("Could not find site for network " + network); }
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
            CJProduct.logFault("Could not get a session while searching for networks. ",e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
        
        return peerCaches;
    }

    /**
     * Called to establish the Network -> Address Router database.
     *
     * @param connection
     * @param useStaticBindings indicates whether to establish static bindings as well
     * @param needNetBinding indicates whether to establish static network bindings or not.
     * @throws Exception
     */
    public static void establishCacheAndBindings(Connection connection, boolean useStaticBindings, boolean needNetBinding) throws Exception
    {

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            List connectionNetworks = findNetworksWithConnection(connection, session);
            establishRouterNetworkCache(connection, connectionNetworks);
            // The router cache is always rebuilt; static bindings are added only when requested.
            if (useStaticBindings)
                establishBindingsHelper(connection, connectionNetworks, needNetBinding);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
            CJProduct.logFault("Could not get a session while establishing router cache. ",e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Fully establish static bindings for this network and its children
     * @param connection
     * @param netNumber
     * @throws Exception
     */
    public static void establishDeviceBindings(Connection connection, int netNumber) throws Exception
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            // An unknown network number returns silently; only networks in category 256 are bound,
            // with network bindings turned off.
            CoreNode network = CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, netNumber);
            if (network == null)
                return;

            // Binds only devices under this network, not a route to the network itself.
            if (network.isInCategory(256))
               establishBindingsFromThisNode(connection, network, false);
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general) {trace.error("Unexpected Exception: ", e);}
            CJProduct.logFault("Could not get a session while establishing router cache. ",e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }


    /**
     * Fill the Network -> Address Router database for the connetion provided.
     *
     * @param connection
     * @param connectionNetworks
     */
    private static void establishRouterNetworkCache(Connection connection, List connectionNetworks)
    {
        Map routerCache = new TreeMap();
        
        for (Iterator iter = connectionNetworks.iterator(); iter.hasNext(); )
        {
            CoreNode network = (CoreNode)iter.next();
            addRoutersToCache(network, routerCache);
        }

        // Without a client service the cache is built but discarded.
        if (connection.getClientService() != null)
            ((BACnetClientService)connection.getClientService()).getClientHelper().setRouterCache(routerCache);           
    }

    /**
     * Add information about the routers to the network cache
     * @param network
     * @param routerCache
     */
    private static void addRoutersToCache(CoreNode network, Map routerCache)
    {
        // Types 233 and 237 are the ones isBACnetRouter treats as BACnet routers.
        short[] types = new short[] {233, 237};
        List routers = network.getChildrenByType(types);
        
        for (Iterator iter = routers.iterator(); iter.hasNext(); )
        {
            List networkList = new ArrayList(2);
            CoreHWDevice router = (CoreHWDevice)iter.next();
            // The router's networks replace any earlier entry for the same id, since the map is
            // keyed by device id.
            String devid = router.getDeviceId(false);      // with or without device name prefix???

            List networks = router.getChildrenByType((short) 202);

            for (Iterator iter2 = networks.iterator(); iter2.hasNext(); )
            {
                CoreNetwork netNode = (CoreNetwork)iter2.next();
                networkList.add(new Integer(netNode.getNetworkNumber()));
            }
            
            routerCache.put(devid, networkList);
        }
    }

    /**
     * This routine actually does the work for establishBindings().
     * The establishBindings call comes down to here.
     *
     * @param connection
     * @param connectionNetworks List of COreNodes that we to bind.
     * @throws Exception
     */
    private static void establishBindingsHelper(Connection connection, List connectionNetworks, boolean needNetBinding) throws Exception
    {
        for (Iterator iter = connectionNetworks.iterator(); iter.hasNext(); )
        {
            CoreNode network = (CoreNode)iter.next();
            establishBindingsFromThisNode(connection, network, needNetBinding);
        }
    }

    /**
     * Finds a list of all CoreNodes which are networks immediately below root.
     * This list is sufficient to cover all the connections.
     *
     * @param connection  The connection for which we want to find networks
     * @param session
     * @return list of CoreNodes of category NETWORK immediately below root.
     */
    public static List findNetworksWithConnection(Connection connection, CoreDataSession session)
    {
        String connectionPath = connection.getConnectionPath();
        return findNetworksWithConnection(session, connectionPath);
    }
    
    /**
     * Finds a list of all CoreNodes which are networks immediately below root.
     * This list is sufficient to cover all the connections.
     *
     * @param connectionPath The connection path for which we want to find networks
     * @param session
     * @return list of CoreNodes of category NETWORK immediately below root.
     */
    public static List findNetworksWithConnection(CoreDataSession session, String connectionPath)
    {
        List connectionNetworks = new ArrayList();

        List networks = CoreNetwork.findTopLevelNetworks(session);

        for (Iterator iter = networks.iterator(); iter.hasNext(); )
        {
            CoreNode network = (CoreNode)iter.next();
            try
            {
                CoreNode child = network.getChild(RefName.CONNECTION);
                String target = child.getAttribute(CoreNode.TARGET, "");
                // Matched ignoring case; networks without a connection child are skipped silently.
                if (connectionPath.equalsIgnoreCase(target))
                {
                    connectionNetworks.add(network);
                }
            }
            catch (CoreNotFoundException ignored)
            {}
        }
        return connectionNetworks;
    }

    /**
     * Get the bindings from the node passed, this can be either root or a network node.
     *
     * @param connection connection for this set of bindings
     * @param node  Root or Network node.
     * @param needNetBindings indicates we need network bindings or not
     * @throws Exception if anything goes wrong.
     */
    private static void establishBindingsFromThisNode(Connection connection, CoreNode node, boolean needNetBindings)
            throws Exception
    {
        TreeWalker myTester;
        // Rnet connections get their own walker, which binds every network to a fixed MAC and
        // never uses NAT; all other connections use BindingRetriever.
        if (connection instanceof BACnetRnetConnection)
            myTester = new RnetBindingRetriever(connection, node.getSession());
        else
            myTester = new BindingRetriever(connection, node.getSession(), needNetBindings);

        try
        {
            myTester.start(node);
        }
        catch (TreeWalkerException e)
        {
            // Unwrap the cause so callers see the original exception thrown during the walk; a
            // non-Exception cause (an Error) is not rethrown as-is, the TreeWalkerException is
            // thrown instead.
            Throwable ex = e.getCause();
            if ((ex != null) && (ex instanceof Exception))
                throw ((Exception)ex);
            else
                throw e;
        }
    }

    /**
     * Walks the tree getting the bindings we need. 
     */
    private static class BindingRetriever extends TreeWalker
    {
        int systemNetwork = 0;
        private Connection connection = null;
        private boolean enable_nat = false;
        private boolean needNetworkBindings = true;
        private CoreNode systemNetworkNode = null;

        public BindingRetriever(Connection connection, CoreDataSession session, boolean needNetworkBindings)
        {
            this.connection = connection;
            this.needNetworkBindings = needNetworkBindings;
            systemNetwork = connection.getBACnetSystemNetworkNumber();
            if (needNetworkBindings)
                systemNetworkNode = StaticBindingUtility.findSystemNetworkNode(connection, session);
            // getExpectedNode is used for the NAT flag, so a missing node is not mapped to false
            // the way the use_static_bindings setting is.
            enable_nat = session.getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE, false);
        }

        public void process(CoreNode node)
        {
            try
            {
                // Network nodes (type 202) get a network binding when requested, and then only
                // their device-category children (4352) are walked; devices get a device binding
                // and, if they are routers, their child networks are walked, so the walk follows
                // network, device, router, network.
                if (node.getNodeType() == 202)
                {
                    int network = StaticBindingUtility.getNetworkNumber(node);
                    if (needNetworkBindings)
                    {
                        // getMyRouter reads the system network number from systemNetworkNode,
                        // which is only looked up when needNetworkBindings is true; a null result
                        // there means no binding is added for this network.
                        CoreNode myRouter = StaticBindingUtility.getMyRouter(node, systemNetworkNode);
                        if (myRouter != null)
                        {
                            byte[] systemMac = null;
                            systemMac = getMacAddress(myRouter, enable_nat);
                            StaticBindingUtility.addNetworkBinding(connection.getClientService(), network, systemMac);
                        }
                    }

                    walkChildrenList(node.getChildrenByCategory(4352));
                }
                else if (node.isInCategory(4352))
                {
                    StaticBindingUtility.bindDeviceHelper(connection, node, enable_nat);
                    if (StaticBindingUtility.isBACnetRouter(node))
                        walkChildrenList(node.getChildrenByType((short) 202));
                }

            }
            catch (CJException e)
            {
                // A failure on one node is logged and the walk carries on, so a single bad node
                // does not stop bindings for the rest of the tree.
                if (trace.general) {trace.error("Exception getting binding for " + node, e);}
            }
        }
    }

    private static class RnetBindingRetriever extends TreeWalker
    {
        /**
         * Every network found on an Rnet connection is bound to this single one-byte MAC, with no
         * router lookup.
         */
        private byte[] systemMac = (new byte[]{0});
        private boolean enable_nat = false;
        private Connection connection = null;

        public RnetBindingRetriever(Connection connection, CoreDataSession session)
        {
            this.connection = connection;
            enable_nat = false;
        }

        public void process(CoreNode node)
        {
            try
            {
                if (node.getNodeType() == 202)
                {
                    // Read with a default of -1, so a network without a number is still bound, as
                    // network -1, rather than raising an exception as getNetworkNumber would.
                    int network = node.getIntAttribute(CoreNode.NETWORK_NUMBER, -1);
                    StaticBindingUtility.addNetworkBinding(connection.getClientService(), network, systemMac);

                    walkChildrenList(node.getChildrenByCategory(4352));
                }
                else if (node.isInCategory(4352))
                {
                    StaticBindingUtility.bindDeviceHelper(connection, node, enable_nat);
                    if (StaticBindingUtility.isBACnetRouter(node))
                        walkChildrenList(node.getChildrenByType((short) 202));
                }

            }
            catch (CJException e)
            {
                if (trace.general) {trace.error("Exception getting binding for " + node, e);}
            }
        }
    }

    /**
     * Check if a given node is a BACnet router
     * @param node node to check
     * @return true if it's a BACnet router
     */
    private static boolean isBACnetRouter(CoreNode node)
    {
        return (node.getNodeType() == 233)  || (node.getNodeType() == 237) ;
    }

    /**
     * Determines whether we should be using a NAT address for the Binding
     * @param node The node to check
     * @return True if we need to use a NAT binding for this node.
     * @throws com.callazo.green.core.data.CoreNotFoundException if the site is  not found for the node.
     */
    private static boolean useNatBinding(CoreNode node) throws CoreNotFoundException
    {
        CoreSiteNode site = (CoreSiteNode)node.findMySite();
        return site.areDevicesBehindNat();
    }

    /**
     * Verify if a device is single-homed; i.e. it has only one
     * interface with no BACnet routing behind it
     * @param device device to check
     * @return true if device is single-homed
     */
    private static boolean isSingleHomed(CoreNode device)
    {
        try
        {
            if (!device.isInCategory(4096))
                return false;

            CoreNode gcp = device.getChild("driver").findMyGcp();
            CoreNode limits = gcp.getChild("driver_info").getChild("limits").getChild("bacnet_protocol");
            
            if (!limits.hasChild("single_homed"))
                return false;
            
            return limits.getChild("single_homed").getBooleanAttribute(CoreNode.VALUE, false);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.on) {trace.error("Can't find driver info for device " + device); }
            return false;
        }
    }

    private static void bindDeviceHelper(Connection connection, CoreNode device, boolean enable_nat) throws CJException
    {
        String dev = ((CoreHWDevice)device).getDeviceId(false);      // with or without device name prefix???

        int net;
        byte[] mac;

        if (connection instanceof BACnetArcnetConnection)
        {
            int systemNetwork = connection.getBACnetSystemNetworkNumber();

            // Single-homed devices always use their parent network, even when they are routers
            // touching the system network, because they have no other interface to reach them
            // through.
            if (isSingleHomed(device) || !isRouterAboveMe(device, systemNetwork))
            {
                net = getNetworkNumber(device.getParent());
                mac = getMacAddress(device, enable_nat);
            }
            else
            {
                net = systemNetwork;
                // One-byte MAC of value 1 on the system network; used only on the ARCnet path for
                // multi-homed devices whose router children include the system network.
                mac = new byte[1];
                mac[0] = 1;
            }
        }
        else
        {
            net = getNetworkNumber(device.getParent());
            mac = getMacAddress(device, enable_nat);
        }

        StaticBindingUtility.addDeviceBinding(connection.getClientService(), dev, net, mac);
    }

    /**
     * Bind a network node.
     * @param node CoreNode of the node we want to bind
     * @throws CJException on error
     */
    public static void bindNetwork(CoreNode node) throws CJException
    {
        // Find network node
        CoreNode network = node.findMyNetwork();
        CoreNode device = network.findMyDevice();

        boolean enable_nat = device.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE, false);

        try
        {
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            // On Rnet the NAT setting is forced off here as well, matching RnetBindingRetriever.
            if (connection instanceof BACnetRnetConnection)
                enable_nat = false;  // Don't use nat address because bindings are needed for arcnet addresses!

            // Get device binding
            bindDeviceHelper(connection, device, enable_nat);

            // Get network Binding
            int net = getNetworkNumber(network);
            // The network is bound to the MAC of the device that owns it, so traffic for that
            // network goes through this device.
            byte[] mac = getMacAddress(device, enable_nat);

            StaticBindingUtility.addNetworkBinding(connection.getClientService(), net, mac);
        }
        catch (CJException e)
        {
            e.addInfo("Can not add device binding to list for device " + node);
            throw e;
        }
    }

    /**
     * Pass a node and this will look up the binding information for you and call addDeviceBinding()
     * @param node CoreNode of the node we want to bind
     * @throws CJException on error
     */
    public static void bindDevice(CoreNode node) throws CJException
    {
        CoreNode device = node.findMyDevice();

        boolean enable_nat = device.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE, false);

        try
        {
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            if (connection instanceof BACnetRnetConnection)
                enable_nat = false;  // Don't use nat address because bindings are needed for arcnet addresses!

            // Get device binding
            bindDeviceHelper(connection, device, enable_nat);
        }
        catch (CJException e)
        {
            e.addInfo("Can not add device binding to list for device " + node);
            throw e;
        }
    }

    /**
     * Removes all dynamic bindings if static bindings are not enabled.
     * @param commService communication service associated with connection
     * @throws CJException
     */
    public static void clearDynamicBindings(CJService commService) throws CJException
    {
        if (trace.verbose) trace.info("Clear device bindings if dynamic binding is being used.");

        // Dynamic bindings are reset only when static bindings are off; with them on, nothing is
        // cleared.
        if (!isEnabled())
        {
            if (! (commService instanceof BACnetClientService))
            {
                String msg = "Can not clear device bindings because service is invalid type.";
                throw new CJException(ErrorNumber.BIND_DEVICE_ERROR, msg);
            }

            ((BACnetClientService)commService).getProtocol().getDevice().resetAddressBindings();
        }
    }

    /**
     * Add a device address binding to a BACnet device.
     * @param commService service which is communication with the device.
     * @param dev device id of the device.
     * @param net network that device is on.
     * @param mac byte string representing a mac address that you can call directly.
     * @throws CJException
     */
    public static void addDeviceBinding(CJService commService, String dev, int net, byte[] mac) throws CJException
    {
        if (trace.verbose) trace.info("Adding device binding: " + dev + " = " + net + ":" + CoreOctetStringNode.byteArrayToString(mac));
        if (commService instanceof BACnetClientService)
        {
            ((BACnetClientService)commService).addAddressBinding(dev, net, mac);
        }
        else
        {
            String msg = "Can not add Address Binding for device because service is invalid type.";
            throw new CJException(ErrorNumber.BIND_DEVICE_ERROR, msg);
        }
    }

    /**
     * Add the network to mac mapping to the connection's service
     * @param commService service which is the connection for this network
     * @param net network number for the network
     * @param mac mac address that goes to the network
     * @throws CJException on error
     */
    public static void addNetworkBinding(CJService commService, int net, byte[] mac) throws CJException
    {
        if (trace.verbose) trace.info("Adding network binding: " + net + " is reachable though " + CoreOctetStringNode.byteArrayToString(mac));
        if (commService instanceof BACnetClientService)
        {
            ((BACnetClientService)commService).addNetworkBinding(net, mac);
        }
        else
        {
            String msg = "Can not add Network Binding for network " + net + " because service is invalid type.";
            throw new CJException(ErrorNumber.BIND_DEVICE_ERROR, msg);
        }
    }

        /**
     * Get the network number from this node.
     * @param network A CoreNode with a NETWORK_NUMBER attribute.
     * @return The network number of this network
     * @throws CJException on error
     */
    private static int getNetworkNumber(CoreNode network) throws CJException
    {
        // Unlike the Rnet walker, a missing number is an error here rather than -1.
        if (network.hasAttribute(CoreNode.NETWORK_NUMBER))
            return network.getIntAttribute(CoreNode.NETWORK_NUMBER);
        throw new CJException(ErrorNumber.BIND_DEVICE_ERROR, "Network does not have a NETWORK_NUMBER attribute");
    }

    /**
     * Get the macAddress (as a byte array) for the passed device.
     * @param device the CoreNode of a DEVICE node (or a node in cat DEVICE) has a MAC_ADDRESS attribute
     * @param enable_nat True if we should use NAT address.
     * @return byte[] representing the mac address
     * @throws CJException On error
     */
    private static byte[] getMacAddress(CoreNode device, boolean enable_nat) throws CJException
    {
        // The media type comes from the parent network, not the device; a missing attribute
        // becomes "unknown" and is passed on to parsing.
        String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
        MediaType mediaType = MediaType.fromString(media);
        byte[] mac = null;

        // If we are enabling nat, then are using NAT device and have a NAT address we
        // use that instead of a MAC_ADDRESS.
        if (enable_nat && useNatBinding(device) && (mediaType == MediaType.BACNET_IP))
        {
            String nataddress = device.getAttribute(CoreNode.NAT_ADDRESS, "");
            if (nataddress.length() != 0)
                mac = CJCommUtility.parseMacAddressString(nataddress, mediaType, 0xBAC0);
        }

        if (mac == null)
        {
            if (device.hasAttribute(CoreNode.MAC_ADDRESS))
                mac = CJCommUtility.parseMacAddressString(device.getAttribute(CoreNode.MAC_ADDRESS), mediaType, 0xBAC0);
            else
                throw new CJException(ErrorNumber.BIND_DEVICE_ERROR, "Device does not have a MAC_ADDRESS " +
                                        "or Parent does not have MEDIA_TYPE attribute");
        }
        return mac;
    }

    /**
     * Returns the first ancestor of the network whose parent is the system network; failing that,
     * the router holding the system network if it is a BACnet router; otherwise null.
     */
    private static CoreNode getMyRouter(CoreNode node, CoreNode systemNetworkNode) throws CJException
    {
        if (systemNetworkNode == null)
            return null;
        int systemNetwork = getNetworkNumber(systemNetworkNode);
        CoreNode myRouter = getMyRouterHelper(node.getParent(), systemNetwork);
        if (myRouter != null)
            return myRouter;

        myRouter = systemNetworkNode.getParent();
        if (isBACnetRouter(myRouter))
            return myRouter;
        return null;
    }

    /**
     * Walk up the tree looking for a node or node whose parent's network number is the system network.
     * @param node Node to start looking
     * @param systemNetwork the network number of the system network
     * @return the router above me,
     * @throws com.callazo.green.common.CJException if we get unexpected error in  the tree walk.
     */
    private static CoreNode getMyRouterHelper(CoreNode node, int systemNetwork) throws CJException
    {
        // Type 105 ends the upward search with no router found; the recursion relies on reaching
        // it before running out of parents.
        if (node.getNodeType() == 105)
            return null;

        // Returns the node sitting directly under the system network, meaning the hop through
        // which this branch is reached from the system network.
        if ((node.getParent().getNodeType() == 202) &&
            (getNetworkNumber(node.getParent()) == systemNetwork))
            return node;
        return getMyRouterHelper(node.getParent(), systemNetwork);
    }

    /**
     * Looks to see if a System Network is below this device.
     * @param router The router under test
     * @param systemNetwork the network number of the system network
     * @return true if the system network is below this router
     * @throws CJException if we get an unexpected exception
     */
    private static boolean isRouterAboveMe(CoreNode router, int systemNetwork) throws CJException
    {
        if (isBACnetRouter(router))
        {
            List networks = router.getChildrenByType((short) 202);
            for (Iterator iter = networks.iterator(); iter.hasNext(); )
            {
                CoreNode net = (CoreNode)iter.next();
                if (systemNetwork == getNetworkNumber(net))
                    return true;
            }
        }

        return false;
    }

    /**
     * Get the CoreNode representing the system network for this Connection.
     * @param connection connection which you want to find the system network for.
     * @param session session to find a node in.
     * @return the CoreNode for the system network or null if we can't find it.
     */
    private static CoreNode findSystemNetworkNode(Connection connection, CoreDataSession session)
    {
        int network = connection.getBACnetSystemNetworkNumber();
        return CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, network);
    }
}
