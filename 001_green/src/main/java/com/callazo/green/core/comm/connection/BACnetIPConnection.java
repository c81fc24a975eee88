/*
 * Runs BACnet over UDP/IP as one kind of Connection. loadConfiguration reads the device instance,
 * IP address, subnet mask, port and network number from the connection node, applies any property
 * overrides, builds this node's BACnet address and picks an optional foreign-device router.
 * initializeServices lazily builds the client and server services, event consumer, gateway poller
 * and protocol stack under initializationLock, and shutdownServices tears them down in reverse
 * order. protocolConnect needs initializeServices to have run first: it sets up static bindings,
 * registers as a foreign device and hands peer-cache gateways to the poller. protocolDisconnect
 * undoes the registration and the polling.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.SemaphoreRequestSelector;
import com.callazo.green.core.comm.PollBACnetGateways;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The physical connect and disconnect steps do nothing here; all link work happens in the protocol
 * stack and services built by initializeServices.
 */
public class BACnetIPConnection extends Connection implements IPSocketConnection {
    private static final CJTrace trace = new CJTrace(BACnetIPConnection.class);

    protected BACnetClientService clientService;
    protected BACnetServerService serverService;
    protected PollBACnetGateways poll;
    /**
     * Shared by the server service, which receives events through it, and by getStatistics, which
     * reports its stat group; it is closed first in shutdownServices.
     */
    protected BACnetEventConsumer ec;
    /**
     * Guards creation and teardown of the services and protocol, so two concurrent
     * initializeServices calls cannot build two stacks on the same port.
     */
    protected Object initializationLock = new Object();
    protected BACnetProtocol myProtocol = null;


    /**
     * This default is used only when the connection node supplies no device instance; the
     * BACnetClient override properties can still replace it.
     */
    protected int deviceInstance = 249999;
    private byte[] subnetMask;
    private byte[] ipAddress;
    /**
     * Default BACnet/IP UDP port, kept unless the node or the overrides give another;
     * getIPAddressFromNode passes the same number when parsing a router's address.
     */
    private int port = 47808;
    protected int networkNumber;
    /**
     * Passed to both the client and server services; replaced by the connection.bacnetip.timeout
     * property in loadConfiguration.
     */
    protected int serviceTimeout = 100;
    private int pollInterval = 2;


    /*
     * BACnetIPConnection state info
     */
    private BACnetAddress myAddress;

    /**
     * Router to register with as a foreign device; null means no registration. It is cleared when
     * registration fails and when unregisterForFD runs, and it is set again only by
     * loadConfiguration.
     */
    private Address fdAddr = null;

    public BACnetIPConnection(CoreNode connNode) {
        super(connNode);
    }

    public CJService getClientService() {
        return clientService;
    }

    public CJService getServerService() {
        return serverService;
    }

    /**
     * Before the protocol stack exists, only the base statistics are returned; afterwards the
     * protocol's list is returned with the event consumer's group appended when there is one.
     */
    public List getStatistics() {
        if (myProtocol == null)
            return super.getStatistics();
        List tmp = myProtocol.getStatistics();
        if (ec != null) {
            IStatGroup group = ec.getStatGroup();
            if (group != null)
                tmp.add(group);
        }
        return tmp;
    }

    /**
     * Builds this node's address from the configured IP and port, with the property overrides
     * applied before it is built, so that myAddress and the data link take the overridden values.
     */
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        this.deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        subnetMask = ConnectionUtility.getSubnetMask(connNode);

        // The IP address is required; null is turned into an initialization failure, and a
        // non-null address must also pass validation.
        this.ipAddress = ConnectionUtility.getIpAddress(connNode);
        port = ConnectionUtility.getPort(connNode, port);

        // Check the IP address
        if (ipAddress == null) {
            throw new ConnectionInitializationException("IP address for this connection could not be determined.");
        }
        ConnectionUtility.validateIPAddress(ipAddress);
        
        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);

        // grab the system network number
        CoreNetwork networkNode = ConnectionUtility.getNetworkNode(connNode, "BACnet/IP");
        // The network number comes from the connection's BACnet/IP network node and can still be
        // replaced by the ipnetwork override.
        networkNumber = networkNode.getNetworkNumber();

        // Overrides must be applied before the address is built, so that an overridden IP, port or
        // mask reaches myAddress and, through it, the data link.
        loadOverrides();
        byte[] newAddress = CJCommUtility.addPortToIPAddress(ipAddress, port);
        myAddress = new BACnetAddress(0, newAddress, subnetMask);
        
        serviceTimeout = Core.getIntProperty("connection.bacnetip.timeout", serviceTimeout);


        // Get the foreign device if needed
        fdAddr = getSelectedForeignDevice(connNode);

        pollInterval = ConnectionUtility.getPollInterval(connNode, 2);
    }

    public boolean isMonitored() {
        return true;
    }

    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    @Override
    protected int physicalConnect(UserSession user) throws ConnectionException {
        return 1;
    }

    protected void physicalDisconnect() {
    }

    /**
     * A binding or cache failure is logged and not rethrown, so the connection still comes up
     * without static bindings.
     */
    protected void protocolConnect(UserSession user) throws ConnectionException {
        boolean useStaticBindings = StaticBindingUtility.isEnabled();
        try {
            StaticBindingUtility.establishCacheAndBindings(this, useStaticBindings, true);
        }
        catch (Exception e) {
            String msg = "Can not establish static bindings or router network cache. ";
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.BIND_DEVICE_ERROR, msg + e);
        }
        
        // Done after bindings are set up; if registration fails, fdAddr is cleared and the
        // connection continues.
        registerForFD();
        
        // Get list of gateways to poll
        Collection gateways = StaticBindingUtility.findPeerCacheGateways(this);
        
        if (trace.general)
        	trace.info("Found " + gateways.size() + " peer cache gateways to poll.");
        if (trace.detail)
        	trace.info(gateways.toString());
        
        // Register gateways for polling
        poll.registerForPolling(gateways, pollInterval);
    }

    protected void protocolDisconnect() {
        // Deletes the foreign-device registration before gateway polling stops; fdAddr is null
        // afterwards, so a later protocolConnect does not register again unless the configuration
        // is reloaded.
        unregisterForFD();
        poll.unregisterForPolling();
    }

    BACnetProtocol getProtocol() {
        return myProtocol;
    }

    /**
     * Gives each BACnet device a semaphore; devices under the same top-level device share that
     * device's semaphore, which is sized by its maximum IP packet count.
     */
    private static class BACnetIPSemaphore extends SemaphoreRequestSelector {
        private final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();

        /**
         * The key is the instance part of the container's device id; requests whose args are not a
         * BACnetContainer get key 0.
         */
        protected int findSemKey(CJServiceRequest r) {
            Object args = r.getArgs();
            if (args instanceof BACnetContainer) {
                BACnetContainer c = (BACnetContainer) args;
                int devId = c.getDevid();
                return BACnet.getObjidInstance(devId);
            }
            return 0;
        }

        @Override
        protected Semaphore findSemaphore(int dev) {
            // Keys of zero or below get no semaphore, and null is returned for them.
            if (dev > 0) {
                // Lookup and insertion happen under the map's lock, so two requests for a new
                // device cannot create two semaphores.
                synchronized (semaphores) {
                    Semaphore rval = semaphores.get(dev);
                    if (rval == null) {
                        CoreDataSession session = null;
                        try {
                            session = CoreDataSession.open();
                            CoreNode devNode = DeviceAndObjectCache.findDeviceNode(session, "8:" + dev);
                            CoreHWDevice topDev = (CoreHWDevice) findTopLevelDevice(devNode);
                            int topDevId = topDev.getDeviceNumber();
                            // Reuses a semaphore that another child of the same top-level device
                            // already created. For example, child 1001 under top 1000 creates one
                            // semaphore stored under both 1000 and 1001; a later request for 1002
                            // finds the one under 1000 and stores it under 1002 too.
                            rval = semaphores.get(topDevId);
                            if (rval == null) {
                                rval = new Semaphore(topDev.getDeviceMaxIpPackets());
                                // When dev is itself the top-level device, the put after the try
                                // block stores it, so a second put is not needed.
                                if (dev != topDevId) {
                                    semaphores.put(topDevId, rval);
                                }
                            }
                        } catch (CoreDatabaseException e) {
                            // On a database error, a semaphore sized by bacnet.ip.semsize (default
                            // 3) is cached for this device alone and is not looked up again later.
                            rval = new Semaphore(CJProduct.getIntProperty("bacnet.ip.semsize", 3));
                        } finally {
                            if (session != null)
                                session.close();
                        }
                        semaphores.put(dev, rval);
                    }
                    return rval;
                }
            }
            return null;
        }

        /**
         * Climbs two levels at a time while the grandparent is in category 4096, and returns the
         * last node whose grandparent is not.
         */
        private CoreNode findTopLevelDevice(CoreNode devNode) {
            CoreNode grandParent;
            while (true) {
                CoreNode parent = devNode.getParent();
                grandParent = parent.getParent();
                if (!grandParent.isInCategory(4096))
                    break;
                devNode = grandParent;
            }
            return devNode;
        }

    }
    /**
     * Does nothing once clientService exists. The server service starts before the protocol, so
     * incoming traffic has a handler, and the client service starts only after setProtocol has
     * given it the stack.
     */
    protected void initializeServices() throws ConnectionInitializationException {
        synchronized (initializationLock) {
            if (clientService == null) {
                // The default thread count is 5 when CJProduct.isProductCvu() is true and 10
                // otherwise; the bacnet.ip.threads property replaces it.
                int numThreads = Core.getIntProperty("bacnet.ip.threads", CJProduct.isProductCvu() ? 5 : 10);
                clientService = new BACnetClientService(serviceTimeout, numThreads, new BACnetIPSemaphore());
                poll = new PollBACnetGateways(this);
                ec = new BACnetEventConsumer(this);

                serverService = new BACnetServerService(ec, serviceTimeout, getDisableFieldEvents());

                boolean useStaticBindings = StaticBindingUtility.isEnabled();
                boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();

                startService("Server", serverService);

                try {
                    BACnetDataLinkIP dataLink = new BACnetDataLinkIP(port, myAddress);
                    // The timeout and retry tuning parameters and the consumers from
                    // BACnetConnection.createPTConsumers configure the stack before start binds it
                    // to the data link.
                    myProtocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                            getTuningParameter(TuningParameter.RETRIES),
                            BACnetConnection.createPTConsumers());
                    myProtocol.start(getName(), dataLink, serverService, deviceInstance, networkNumber,
                            useStaticBindings, logBindingConflicts);
                    clientService.setProtocol(myProtocol);
                } catch (CommException ce) {
                    final String msg = "Could not start protocol stack.  Reason: ";
                    if (trace.general) {
                        trace.error(msg, ce);
                    }
                    // A stack start failure is converted to an unchecked exception carrying the
                    // cause's message.
                    throw new CJRuntimeException(msg + ce.getMessage());
                }

                startService("Client", clientService);
            }
        }
    }

    protected void shutdownServices() {
        // The event consumer is closed outside the lock, before the services are stopped.
        if (ec != null)
            ec.close();
            
        synchronized (initializationLock) {
            // Checking clientService makes repeated shutdown calls harmless. Teardown mirrors
            // startup: the client stops first, then the protocol, then the server.
            if (clientService != null) {
                stopService("Client");
                if (myProtocol != null)
                    myProtocol.stop();
                myProtocol = null;
                stopService("Server");
                clientService = null;
                serverService = null;
            }
        }
    }

    /**
     * Applies only when BACnetClient.useoverrides is true. Empty mask or IP strings keep the
     * node's values, and a string that fails to convert is ignored, keeping the earlier value.
     */
    private void loadOverrides() {
        String propertyKey = "BACnetClient";
        CJProperties p = Core.getProperties();
        boolean useOverridesProperty = p.getBooleanProperty(propertyKey + ".useoverrides", false);
        if (useOverridesProperty) {
            deviceInstance = p.getIntProperty(propertyKey + ".deviceinstance", deviceInstance);
            port = p.getIntProperty(propertyKey + ".port", port);
            networkNumber = p.getIntProperty(propertyKey + ".ipnetwork", networkNumber);

            String subnetMaskString = p.getProperty(propertyKey + ".subnetmask", "");
            if (!(subnetMaskString.equals(""))) {
                try {
                    subnetMask = CommUtility.convertIpAddress(subnetMaskString);
                } catch (CJException e) {
                }
            }

            String ipAddressString = p.getProperty(propertyKey + ".ipaddress", "");
            if (!(ipAddressString.equals(""))) {
                try {
                    ipAddress = CommUtility.convertIpAddress(ipAddressString);
                } catch (CJException e) {
                }
            }
        }

    }

    public String getParamDescription() {
        return clientService.toString() +
                " DisableFieldEvents=" + disableFieldEvents;
    }

    public int getDeviceInstance() {
        return deviceInstance;
    }

    public byte[] getSubnetMask() {
        return subnetMask;
    }

    public int getPort() {
        return port;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public BACnetAddress getMyAddress() {
        return myAddress;
    }

    /**
     * Returns the same value as getNetworkNumber.
     */
    public int getBACnetSystemNetworkNumber() {
        return networkNumber;
    }


    /**
     * Builds a throwaway connection so a foreign-device setting can be checked without touching a
     * live connection's fdAddr.
     */
    protected static Address testSelectedForeignDevice(CoreNode connNode) throws ConnectionException {
        BACnetIPConnection newIPConnection = new BACnetIPConnection(connNode);
        return newIPConnection.getSelectedForeignDevice(connNode);
    }

    private Address getSelectedForeignDevice(CoreNode connNode) throws ConnectionException {
        try {
            CoreNode c = connNode.getChild("foreign_device");
            // Only the value "force" enables foreign-device registration; any other value returns
            // null.
            if (c.getValueString().equals("force")) {
                c = connNode.getChild("register_with_device");
                String path = c.getValueString();
                CoreNode node = connNode.evalToNode(path);
                // Make sure the router exists as BACnet router

                if (node.getNodeType() != 233) {
                    if (trace.general)
                        trace.error("Selected router " + node + " is not a BACnet router. It is of type " + node.getNodeType());
                    throw new ConnectionException("Selected FD router is not a valid BACnet Router.  Please select a new router on the connections page to correct the problem. ");
                }

                // Make sure the router is on this connection
                CoreNode connectionNode = ConnectionManager.getConnectionNode(node.findMyConnectionPoint());
                // Connections are compared by database id, so the router must sit on this very
                // connection.
                if (connectionNode.getDbid() != connNode.getDbid()) {
                    if (trace.general)
                        trace.error("Selected router " + node + " is on connection " + connectionNode +
                                    ". It must be on this connection " + connNode);
                    throw new ConnectionException("Selected FD router " + node +
                                                  " is not on this connection.  Please select a new router or change the connection for this router. ");
                }


                // A router whose IP configuration is automatic must also be flagged as a BBMD
                // router to be accepted.
                if (node.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false) &&
                    !node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false)) {
                    if (trace.general)
                        trace.error("The selected FD router is not a selected BBMD.  " +
                                    "Therefore, we can not use it for a FD router.");
                    throw new ConnectionException("Selected FD router " + node +
                                                  " is marked for us to control its BBMD table however it was not selected as a BBMD router. " +
                                                  "Therefore, we can not use it as a FD router.  Please select a new router on the connection page " +
                                                  "or change the BBMD status in Site Builder.");
                }
                // The address is stored in fdAddr as well as returned.
                fdAddr = getIPAddressFromNode(node);
                return fdAddr;
            } else
                return null;
        } catch (CoreNotFoundException ex) {
            throw new ConnectionException("Can't locate foreign device setup information for this connection.  " +
                                          "Check that database contains all expected nodes. " + connNode);
        } catch (CoreExpressionException e) {
            throw new ConnectionException("Path of selected node is invalid." +
                                          "  You may need to select your foreign device again on the connection page.");
        }
    }

    /**
     * Registers as a foreign device again if the node is the FD router of this connection.
     *
     * @param node - the router to register for FD
     */
    public void registerFDAfterDownload(CoreNode node) {
        try {
            // This local myAddress is the router's address and hides the field of the same name.
            Address myAddress = getIPAddressFromNode(node);
            if (myAddress == null || fdAddr == null)
                return;
            // Registration is repeated only when the downloaded router matches the configured
            // foreign-device router by equals.
            if (myAddress.equals(fdAddr))
                registerForFD();
        }
        catch (ConnectionException e) {
            if (trace.general)
                trace.error("Can't get address for " + node, e);
        }
    }

    private void registerForFD() {
        if (fdAddr != null) {
            try {
                BBMDHelper helper = new BBMDHelper(myProtocol);
                // The BACNET_REGISTERFD_INTERVAL tuning parameter supplies the interval value sent
                // with the registration.
                helper.registerAsForeignDevice(fdAddr,
                        getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
            } catch (CJException e) {
                final String msg = "Foreign device registration failed. Communication may fail for this address " +
                                   fdAddr.toString(MediaType.BACNET_IP) +
                                   ".  Make sure this device is configured to be a BBMD and then try again.";
                if (trace.general) {
                    trace.error(msg, e);
                }
                ErrorManager.logError(ErrorNumber.BIND_DEVICE_ERROR, msg + " " + e.getMessage());
                fdAddr = null; // so we don't keep trying to unregister
            }
        }
    }

    private void unregisterForFD() {
        if (fdAddr != null) {
            try {
                BBMDHelper helper = new BBMDHelper(myProtocol);
                helper.deleteForeignDevice(fdAddr);
            } catch (CommException e) {
                if (trace.general) {
                    trace.error("Could not delete foreign device registration.", e);
                }
            }
            // Cleared even when deletion fails, so disconnect never retries the delete.
            fdAddr = null;
        }
    }

    /**
     * Only type 233 nodes are accepted. The MAC address attribute is read as IP text only when the
     * parent's media type is BACnet/IP, and 47808 is given to the parser as the port value.
     */
    private Address getIPAddressFromNode(CoreNode node) throws ConnectionException {
        String ipAddress = "";
        if (node.getNodeType() == 233) {
            CoreNode parent = node.getParent();

            MediaType mediaType = MediaType.fromString(parent.getAttribute(CoreNodeConstants.MEDIA_TYPE));
            if (mediaType == MediaType.BACNET_IP)
                ipAddress = node.getAttribute(CoreNodeConstants.MAC_ADDRESS);
            try {
                return new BACnetAddress(0,
                                         CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 47808), null);
            } catch (CJException e) {
                throw new ConnectionException("Can't convert " + ipAddress + " into a BACnet IP address. Error was " + e);
            }
        } else
            throw new ConnectionException("Can't get IP Address for " +
                                          node + ". The given node must be a router and exist on an IP network.");
    }


}
