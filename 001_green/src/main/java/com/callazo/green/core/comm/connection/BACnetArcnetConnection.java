package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkArcnet;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkArcnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.List;

/**
 * A BACnet connection over the machine's ARCNET card: like the BACnet/IP connection, with the
 * card's node as this station's address and no foreign device or gateway polling.
 */
public class BACnetArcnetConnection extends Connection {
    private static final CJTrace trace = new CJTrace(BACnetArcnetConnection.class);

    protected BACnetClientService clientService;
    protected BACnetServerService serverService;
    protected BACnetEventConsumer ec;
    protected Object initializationLock = new Object();
    protected BACnetProtocol myProtocol = null;

    /**
     * This device instance is the default, used unless the connection node gives another.
     */
    protected int deviceInstance = 249999;
    /**
     * The card's node number becomes this station's address. loadConfiguration does not change it.
     */
    protected int nodeNumber = DataLinkArcnet.DEFAULT_ARCNETCARD_NODENUMBER;
    protected int networkNumber;
    /**
     * This default is replaced by the "connection.bacnetarcnet.timeout" property when that is set.
     */
    protected int serviceTimeout = 100;

    public BACnetArcnetConnection(CoreNode connNode) {
        super(connNode);
    }

    public CJService getClientService() {
        return clientService;
    }

    public CJService getServerService() {
        return serverService;
    }

    public List getStatistics() {
        // Before the services start there is no protocol, so the base statistics are given.
        if (myProtocol == null)
            return super.getStatistics();
        // The event consumer's group is added to the list the protocol returns.
        List tmp = myProtocol.getStatistics();
        if (ec != null) {
            IStatGroup group = ec.getStatGroup();
            if (group != null)
                tmp.add(group);
        }
        return tmp;
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        this.deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);

        // The network number comes from the connection's "arcnet" network node.
        CoreNetwork networkNode = ConnectionUtility.getNetworkNode(connNode, "arcnet");
        networkNumber = networkNode.getNetworkNumber();

        serviceTimeout = Core.getIntProperty("connection.bacnetarcnet.timeout", serviceTimeout);
    }

    public boolean isMonitored() {
        return true;
    }

    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    protected int physicalConnect(UserSession user) throws ConnectionException {
        return 1;
    }

    protected void physicalDisconnect() {
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
        // A binding failure is logged and does not stop the connection.
        try {
            StaticBindingUtility.establishCacheAndBindings(this, StaticBindingUtility.isEnabled(), true);
        } catch (Exception e) {
            String msg = "Can not establish static bindings or router network cache. ";
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.BIND_DEVICE_ERROR, msg + e);
        }
    }

    protected void protocolDisconnect() {
    }

    protected void initializeServices() throws ConnectionInitializationException {
        // The server service exists before the stack starts, since the stack hands it the events;
        // the client starts once it has the protocol.
        synchronized (initializationLock) {
            // A non-null clientService means the services are already started, so a repeated call
            // does nothing.
            if (clientService == null) {
                clientService = new BACnetClientService(serviceTimeout);
                ec = new BACnetEventConsumer(this);
                serverService = new BACnetServerService(ec, serviceTimeout, getDisableFieldEvents());

                startService("Server", serverService);

                try {
                    // The card's node number is used as this station's address on the data link.
                    BACnetDataLinkArcnet dataLink = new BACnetDataLinkArcnet(nodeNumber);
                    myProtocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                            getTuningParameter(TuningParameter.RETRIES),
                            BACnetConnection.createPTConsumers());
                    myProtocol.start(getName(), dataLink, serverService, deviceInstance, networkNumber,
                            StaticBindingUtility.isEnabled(), StaticBindingUtility.isLogBindingConflictsEnabled());
                    // The protocol is handed over before the client starts, because the client's
                    // init builds its processor from it.
                    clientService.setProtocol(myProtocol);
                } catch (CommException ce) {
                    final String msg = "Could not start protocol stack.  Reason: ";
                    if (trace.general) {
                        trace.error(msg, ce);
                    }
                    throw new CJRuntimeException(msg + ce.getMessage());
                }

                startService("Client", clientService);
            }
        }
    }

    protected void shutdownServices() {
        // The event consumer is closed first, outside the lock.
        if (ec != null)
            ec.close();

        synchronized (initializationLock) {
            if (clientService != null) {
                // Shutdown runs in the reverse of start order: client, then protocol stack, then
                // server.
                stopService("Client");
                if (myProtocol != null)
                    myProtocol.stop();
                myProtocol = null;
                stopService("Server");
                // Clearing clientService lets a later initializeServices start everything again.
                clientService = null;
                serverService = null;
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

    public int getNetworkNumber() {
        return networkNumber;
    }

    /**
     * The system network number is the same as the ARCNET network number.
     */
    public int getBACnetSystemNetworkNumber() {
        return networkNumber;
    }
}
