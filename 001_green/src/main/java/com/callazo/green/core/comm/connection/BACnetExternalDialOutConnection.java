/*
 * Dials out to a remote BACnet network through another ("via") connection by finding or setting up
 * a route through a half router. On connect it connects the via connection, listens on that
 * connection's network layer and broadcasts Who-Is-Router for the destination network. If no
 * router reports an existing route within five seconds, it asks a half router it has reserved to
 * establish the connection and waits up to the configured timeout. stackEvent runs on the stack's
 * callback and sets the flags that physicalConnect polls, reserves half routers and adds static
 * bindings. Half-router reservations sit in a set shared by all instances, so two connections
 * never dial through the same router at once.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectMessage;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BACnetExternalDialOutConnection extends Connection implements StackListener {
    private final static CJTrace trace = new CJTrace(BACnetExternalDialOutConnection.class);

    /**
     * Addresses of half routers currently reserved by any instance; every read and write
     * synchronizes on the set itself.
     */
    private static final Set busyHalfRouters = new HashSet();

    private Connection viaConnection = null;
    private int destinationNet = 0;
    private int establishmentTimeout = 60;
    /**
     * Null when nothing is reserved; only allocateHalfRouter sets it and only freeHalfRouter
     * clears it.
     */
    private BACnetAddress allocatedHalfRouter; // MAC address of allocated router

    /**
     * Session named after this connection, used to connect the via connection on this connection's
     * own behalf.
     */
    private final UserSession myUserSession;
    private ConnectionSession viaConnectionSession;

    /**
     * Written by stackEvent and polled by physicalConnect; both are reset at the start of each
     * connect attempt.
     */
    private boolean foundPossibleRoute = false;
    private boolean foundActiveRoute = false;
    /**
     * Sorted, duplicate-free numbers of the destination network and every network under it, used
     * for static bindings and for matching rejects.
     */
    private Set subNetworks = new TreeSet();


    public BACnetExternalDialOutConnection(CoreNode connNode) {
        super(connNode);
        myUserSession = new ServiceUserSession(getName());
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        // A missing via connection is a configuration error, so loading stops before any network
        // number is read.
        viaConnection = ConnectionUtility.getViaConnection(connNode);

        if (viaConnection == null)
            throw new ConnectionException("Via Connection invalid or not specified.  Check the settings for this connection ("+getName()+").");

        destinationNet = ConnectionUtility.getNetworkNode(connNode, null).getNetworkNumber();
        // The current value (60 unless already changed) is passed to the utility along with the
        // node.
        establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);

        subNetworks = getConnectionNetworks(connNode.getSession(), destinationNet);

        if (trace.detail) trace.info("SubNetworks found are "+subNetworks.toString());
    }

    /**
     * Keeps the number of each selected network node for which isRelatedToNetwork holds; e.g. for
     * destination 5, net 7 whose grandparent is net 5, and net 9 whose grandparent is net 7, the
     * result is {5, 7, 9}.
     */
    private Set getConnectionNetworks(CoreDataSession session, int network) {
        Set netNumbers = new TreeSet();

        // get all BACnet network nodes from session
        List allBNETNodes = session.selectNodesByType((short)202);

        Iterator iter = allBNETNodes.iterator();
        while (iter.hasNext()) {
            CoreNetwork netNode = (CoreNetwork)iter.next();
            if (isRelatedToNetwork(netNode, network)) {
                netNumbers.add(new Integer(netNode.getNetworkNumber()));
            }
        }

        return netNumbers;
    }

    private boolean isRelatedToNetwork(CoreNetwork node, int network) {
        if (node.getNetworkNumber() == network) return true;
        // Recursion stops when the network's parent does not sit on another network (a top-level
        // network's site, or the network template's /defs node), or when the number matches, so a
        // network counts as related if it or any network above it in the tree is the given one.
        if (!(node.getParent().getParent() instanceof CoreNetwork))
            return false;

        // The grandparent is the next network up; recursion climbs one network level per call.
        CoreNetwork newNet = (CoreNetwork)node.getParent().getParent();
        return isRelatedToNetwork(newNet, network);
    }

    /**
     * Returns 1 when a route is active and 2 when a route exists but no half router could be
     * reserved; throws when no router can reach the destination or establishment times out.
     */
    protected synchronized int physicalConnect(UserSession user) throws ConnectionException {
        if (destinationNet == 0) throw new ConnectionNotEstablishedException("Cannot connect: 0 is not a valid network number");

        // connect to external network
        viaConnectionSession = viaConnection.connect(myUserSession);

        foundPossibleRoute = false;
        foundActiveRoute = false;

        // The listener is registered before Who-Is-Router is sent so that early replies are not
        // missed.
        tapNetLayer();

        getNetLayer().sendWhoIsRouter(destinationNet);

        CJSecondsTimer routeTimer = new CJSecondsTimer(5);
        // Polls every 100 ms for five seconds; meanwhile I-Could-Be-Router replies may reserve a
        // half router.
        while(!foundActiveRoute && !routeTimer.expired()) {
            try {Thread.sleep(100);} catch(InterruptedException ignored) {}
        }

        if (foundActiveRoute) {
            // An existing route needs no dialing, so any half router reserved during the wait is
            // released.
            freeHalfRouter();
            return 1;
        }

        if (!foundPossibleRoute) {
            String msg = "Could not establish connection to remote network (" + destinationNet + ") because no half router can reach it.";
            // Unregisters the listener, releases the router, removes bindings and closes the via
            // session before the exception leaves.
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(msg);
        }

        // a route exists, but no half router could be reserved for it yet
        if (allocatedHalfRouter == null) {
            return 2;
        }

        user.notifyUser(4100, "Dialing remote network (" + destinationNet + ") through half router " + allocatedHalfRouter);
        // Success is signalled by an I-Am-Router reply for the destination, which sets
        // foundActiveRoute in stackEvent.
        getNetLayer().sendEstablishConnectionToNetwork(allocatedHalfRouter, destinationNet);

        // Waits the configured timeout in seconds rather than the fixed five used for route
        // discovery.
        CJSecondsTimer establishTimer = new CJSecondsTimer(establishmentTimeout);
        while (!foundActiveRoute && !establishTimer.expired()) {
            try {Thread.sleep(100);} catch(InterruptedException ignored) {}
        }

        if (!foundActiveRoute) {
            String msg = "Could not establish connection to remote network (" + destinationNet + ") through half router " + allocatedHalfRouter + ".";
            physicalDisconnect();
            throw new ConnectionNotEstablishedException(msg);
        }
        
        user.notifyUser(4102, "Connection established.");

        getClient().sendIAmBroadcast(-1);
        
        return 1;
    }

    protected synchronized void physicalDisconnect() {
        BACnetNetLayer netLayer = getNetLayer();
        // Unregistering first stops further stack events from changing the flags or the
        // reservation during teardown.
        netLayer.unregisterStackListener(this);
        if (allocatedHalfRouter != null) {
            // By specifying the destination network instead of simply disconnecting from the
            // device, we're asking the half-router to disconnect from all of the networks connected.
            netLayer.sendDisconnectConnectionToNetwork(allocatedHalfRouter, destinationNet);
            freeHalfRouter();
        }
        removeBindings();
        // Relies on the session set by physicalConnect.
        viaConnectionSession.disconnect();
        viaConnectionSession = null;
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
    }

    protected void protocolDisconnect() {
    }

    public CJService getClientService() {
        return viaConnection.getClientService();
    }

    public CJService getServerService() {
        // Returns the via connection's server service.
        return viaConnection.getServerService();
    }

    private void removeBindings() {
        // The cast requires the via connection to be a BACnetIPConnection; any other type raises
        // ClassCastException here, as in getNetLayer and stackEvent.
        BACnetDevice device = ((BACnetIPConnection)viaConnection).getProtocol().getDevice();
        // Undoes, for each subnetwork, the bindings stackEvent adds on I-Am-Router, and only when
        // static binding is on, as there.
        if(device.getStaticBindingSetting()) {
            Iterator iter = subNetworks.iterator();

            while(iter.hasNext()) {
                int network = ((Integer)iter.next()).intValue();
                device.removeNetBinding(network);
            }
        }
    }

    public boolean needsTimeSyncOnConnect() {
        return true;
    }

    public void stackEvent(int type, Object argument) {
        // 1: I-Could-Be-Router, 2: I-Am-Router-To-Network, 3: rejected connection
        if (type == StackListener.I_COULD_BE_ROUTER) {
            BACnetRouterAddressBinding addressBinding = (BACnetRouterAddressBinding) argument;

            // Replies about other networks are ignored.
            if ((addressBinding.getNetwork() == destinationNet)) {
                BACnetDevice device = ((BACnetIPConnection)viaConnection).getProtocol().getDevice();

                // make sure the router is known
                if(device.getStaticBindingSetting() &&
                   (device.getAddressBinding(addressBinding.getAddress()) == null)) {
                    if(trace.general)
                        trace.info("Router with MAC "+addressBinding.getAddress()+" responded with I-COULD-BE-ROUTER, but is unknown in database.  Will not use this router to establish connection.");
                    return;
                }

                // A route counts as possible even when this router turns out to be reserved by
                // another connection.
                foundPossibleRoute = true;
                // Only the first router that can be reserved is kept; if the set already holds
                // this address the field stays null and a later reply may still succeed.
                if (!foundActiveRoute && (allocatedHalfRouter == null)) {
                    allocateHalfRouter(addressBinding.getAddress());
                }
            }
        } else if (type == StackListener.I_AM_ROUTER) {
            BACnetRouterAddress address = (BACnetRouterAddress)argument;

            if (address.getNetwork() == destinationNet) {
                BACnetDevice device = ((BACnetIPConnection)viaConnection).getProtocol().getDevice();

                if(device.getStaticBindingSetting()) {
                    Iterator iter = subNetworks.iterator();
                    while(iter.hasNext()) {
                        int subNet = ((Integer)iter.next()).intValue();
                        // Binds each subnetwork to the replying router's MAC; e.g. subNetworks {5,
                        // 7} and MAC m give bindings (5, m) and (7, m).
                        BACnetAddress addr = new BACnetRouterAddress(subNet, address.getMacAddress(),0,0);
                        device.addNetBinding(addr, false);
                    }
                }
                
                foundActiveRoute = true;
            }
        } else if (type == StackListener.REJECT_MESSAGE) {
            BACnetRejectMessage rejectMessage = (BACnetRejectMessage) argument;
            BACnetRouterAddressBinding addressBinding = rejectMessage.getBinding();
            // Rejects act only while connected and only for one of this connection's networks.
            if (getState() == CONNECTED &&
                (subNetworks.contains(new Integer(addressBinding.getNetwork())))) {
                int reason = rejectMessage.getReason();
                if ((reason == 0) ||
                    (reason == 1)) {
                    // Reasons other than 0 and 1 leave the connection up.
                    disconnect(null, true);
                }
            }
        }
    }

    private BACnetClientHelper getClient() {
        return ((BACnetClientService)getClientService()).getClientHelper();
    }

    private BACnetNetLayer getNetLayer() {
        return ((BACnetIPConnection)viaConnection).getProtocol().getNetLayer();
    }

    private void tapNetLayer() {
        getNetLayer().registerStackListener(this);
    }

    private void allocateHalfRouter(BACnetAddress addr) {
        synchronized (busyHalfRouters) {
            // Set.add returns false when another connection already holds the address, so the
            // field is set only on a successful reservation.
            if (busyHalfRouters.add(addr))
                allocatedHalfRouter = addr;
        }
    }

    private void freeHalfRouter() {
        synchronized (busyHalfRouters) {
            // Does nothing when no router is reserved, so a second call after a release has no
            // effect.
            if (allocatedHalfRouter != null) {
                busyHalfRouters.remove(allocatedHalfRouter);
                allocatedHalfRouter = null;
            }
        }
    }

    public String getParamDescription() {
        return  "ViaConnection=\"" + viaConnection.getName() + "\"" +
                " DestinationNet=" + destinationNet +
                " establishmentTimeout=" + establishmentTimeout +
                " idleDisconnectTime=" + idleDisconnectTime;
    }

    protected boolean isMonitored() {
        return false;
    }

    private boolean beenInitialized = false;
    protected void initializeServices() throws ConnectionInitializationException {
        if (!beenInitialized) {
            // The flag makes repeated calls do nothing until shutdownServices clears it.
            beenInitialized = true;
            
            // The via connection's services are set up before the static bindings that use them.
            viaConnection.initializeServices();

            try {
                StaticBindingUtility.establishCacheAndBindings(this, StaticBindingUtility.isEnabled(), false);
            }
            catch (Exception e) {
                String msg = "Can't statically bind. ";
                if (trace.general) {
                    trace.error(msg, e);
                }
                // Binding failures are logged and reported but not thrown, so initialization still
                // completes.
                ErrorManager.logError(ErrorNumber.BIND_DEVICE_ERROR, msg + e);
            }
        }
    }

    protected void shutdownServices() {
        // Clearing the flag lets the next initializeServices call run in full again.
        beenInitialized = false;
    }

    public int getBACnetSystemNetworkNumber() {
        // The network number comes from the via connection, not from this connection's
        // destination.
        return viaConnection.getBACnetSystemNetworkNumber();
    }

    protected boolean isDialup() {
        return true;
    }
}
