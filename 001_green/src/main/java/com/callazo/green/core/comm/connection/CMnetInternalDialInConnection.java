package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetServerService;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gnu.io.SerialPort;

/**
 * Dial-in connection type where the modem is attached to the Central.
 */

public class CMnetInternalDialInConnection extends Connection implements CMnetConnectionInterface, IDialInConnection {
    private final static CJTrace trace = new CJTrace(CMnetInternalDialInConnection.class);
    private Object lock = new Object();
    private CMnetClientService clientService;
    private CMnetServerService serverService;
    private CMnetEventConsumer ec;
    private int site;
    private int previousConnectedSite;
    private String connSystem;
    private boolean dialInOnly;

    // all these are default values, gets overridden if there's a
    // value configured
    private int serviceTimeout = 100;
    private int modemResetInterval = 600000;
    private String portName = "COM1";

    private SerialPort serialPort;
    // Note: this "listener" thread is NOT started until listenForDialIn() is called (below)
    private DialInSerialPortThread serialPortThread;

    private CMnetDataLinkSerial dataLink;
    private CMnetProtocol protocol;

    /**
     * Construct a CMnet internal dialin connection
     *
     * @param connNode the connection we are building
     */
    public CMnetInternalDialInConnection(CoreNode connNode) {
        super(connNode);
        // initialize ModemManager just in case...
        ModemManager.initialize();
    }

    public CJService getClientService() {
        return clientService;
    }

    public CJService getServerService() {
        return serverService;
    }

    protected boolean isMonitored() {
        return false;
    }

    public boolean needsTimeSyncOnConnect() {
        return true;
    }

    /**
     * Initialize connection's services and establish bindings.
     *
     * @throws ConnectionInitializationException
     *
     */
    protected void initializeServices() throws ConnectionInitializationException {

        // Guard against a second start: services, protocol and dial-in listener are built only
        // once until shutdownServices clears clientService.
        if (clientService != null) return;

        clientService = new CMnetClientService(false, serviceTimeout);
        ec = new CMnetEventConsumer(this);
        serverService = new CMnetServerService(ec, serviceTimeout);

        // Server service starts before the protocol because protocol.start is handed serverService
        // to deliver incoming traffic to.
        startService("Server", serverService);

        try {
            dataLink = new CMnetDataLinkSerial();

            protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                    getTuningParameter(TuningParameter.RETRIES),
                    getTuningParameter(TuningParameter.CMNET_GRABNET));

            // The data link is created here but not bound to a port; physicalConnect later calls
            // dataLink.init with the serial port once a call arrives.
            protocol.start(getName(), dataLink, serverService, 0);
            clientService.setProtocol(protocol);
        } catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) trace.error(msg, ce);
            // Protocol and binding failures are rethrown unchecked, so startup aborts with the
            // server service already started and clientService already set.
            throw new CJRuntimeException(msg + ce.getMessage());
        }

        //  Also  build the binding table for this connection
        try{
           CMnetBindingUtility.establishBindings(this);
        }catch (CJException e){
            String msg = "Binding table could not be established for this connection " + this + ". Reason: ";
            if (trace.general) trace.error(msg, e);
            throw new CJRuntimeException(msg + e.getMessage());
        }

        // comm plumbing is in place: start client service
        startService("Client", clientService);
        // means we are created and ready to receive - go to "wait for connection" state
        listenForDialIn();
    }

    /**
     * Shutdown any services associated with this connection.
     */
    protected void shutdownServices() {
        if (ec != null) ec.close();
        if (clientService != null) {
            // Shutdown runs under the same lock as listenForDialIn and stealPort, so the listener
            // thread and serial port cannot be rebuilt while they are being torn down.
            synchronized (lock) {
                stopService("Client");
                if (protocol != null) protocol.stop();
                protocol = null;
                if (serialPortThread != null ) serialPortThread.stopThread();
                if (serialPort != null) {
                    // Hang-up is attempted before closing the port; any failure is swallowed so
                    // the port still gets closed and the services stopped.
                    try { sendHangUpCommand(); } catch (Exception e) {
                        /* nothing to do, just in case we get errors */
                    }
                    serialPort.close();
                    serialPort = null;
                }
                stopService("Server");
                // Clearing clientService last makes a later initializeServices rebuild everything
                // and makes listenForDialIn a no-op meanwhile.
                clientService = null;
                serverService = null;
            }
        }
    }

    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
        if (node.getBooleanAttribute(CoreNode.DISABLED, false))
            throw new ConnectionInitializationException("Connection has been disabled.");
    }

    /**
     * Lookup any connection/tuning parameters that apply to this type of connection.
     *
     * @throws ConnectionException
     *
     */
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
        // Serial port name to use to accept connections.
        portName = ConnectionUtility.getPortName(connNode, portName);
        // Allow only dial-ins
        dialInOnly = ConnectionUtility.getDialInOnly(connNode, false);
        // Timeouts come from product properties, not the connection node; the field defaults (100
        // and 600000) apply when no property is set.
        serviceTimeout = CJProduct.getIntProperty("connection.cmnetdialin.timeout", serviceTimeout);
        modemResetInterval = CJProduct.getIntProperty("modem.reset.interval", modemResetInterval);
        connSystem = ConnectionUtility.getSystemName(connNode, "CHK");

    }

    /**
     * The connection has been initiated so handle any physical connection stuff.
     *
     * @param user the user associated with the connection request or null if connecting by scheduled activity.
     * @return 1 when connected, 2 when not connected
     * @throws ConnectionException if there is a fatal exception while connecting.
     */
    protected synchronized int physicalConnect(UserSession user) throws ConnectionException {
        // assume we've been notified first...
        serialPortThread.setModemConnection(this);
        try {
            dataLink.init(serialPort);
        } catch(CommException ce) {
            // Every failure path undoes the data link and hangs up, then returns 2 (not connected)
            // instead of throwing.
            dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }

        // make sure the calling device's site exists and its system name matches ours
        if (!validateConnection()) {
            dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }

        // clean address book, this is safe since it's a general purpose client service that's mine alone
        if (clientService != null) clientService.getDevice().clearAddressBook();

        // Need to reestablish bindings because address book is now empty
        try{
           CMnetBindingUtility.establishBindings(this);
        }catch (CJException e){
            String msg = "Binding table could not be established for this connection " + this + ". Reason: ";
            if (trace.general) trace.error(msg, e);
            dataLink.uninitializeDataLink();
            sendHangUpCommand();
            return 2;
        }

        return 1;
    }

    /**
     * The has been notified through modem plumbing that it needs to be
     * disconnected.
     */
    protected synchronized void physicalDisconnect() {
        if (trace.detail) trace.info("Disconnecting "+ getName());
        // Nested under the method's own monitor so the port cannot be stolen or closed while
        // hanging up; a null serialPort means nothing to undo.
        synchronized (lock) {
            if (serialPort != null) {
                sendHangUpCommand();
                serialPortThread.setModemConnection(null);
                dataLink.uninitializeDataLink();
                // Zero means "no connected site"; auditMe relies on this to keep reporting the
                // last real site.
                site = 0;
            }
        }
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
        ec.registerForEventsAndTrends();
    }

    protected void protocolDisconnect() {
    }

    // Private helper for physical disconnects: sends the hangup command [ {0A=} ]
    // for CMNet gateways which have the 'control point disconnect' enabled
    private void sendHangUpCommand() {

        if (trace.general) {
            trace.info("Sending CMnet hangup command {0A=} to serial port " + serialPort.getName() + ".");
        }
        try {
            String msg = "{0A=}";
            // Written only while carrier detect is up; with no carrier there is no remote gateway
            // to receive it.
            if (serialPort.isCD()) {
                serialPort.getOutputStream().write(msg.getBytes());
            }
        } catch (IOException e) {
            String exMsg = "Exception while writing CMnet hangup command to serial port " + serialPort.getName() + " :" + e;
            if (trace.general) {
                trace.error(exMsg, e);
            }
            // Write failures are logged, not rethrown, so disconnect and shutdown paths always
            // continue.
            ErrorManager.logError(ErrorNumber.MODEM_ERROR, exMsg);
        }
    }

    /**
     * This method is for informational purposes only.
     *
     * @return a non-null description string
     */
    public String getParamDescription() {
        String service = "";
        if (clientService == null) {
            service = "Service not running.";
        } else {
            service = clientService.toString();
        }
        return service + " Port=" + portName + " System Name=" + connSystem + " Site=" + site;
    }

    /**
     * Listen for dial-ins from this specific serial port.
     */
    public void listenForDialIn() {
        synchronized (lock) {
            // only listen when the service is running
            if (clientService != null ) {
                ConnectionManager.addToCheckTimerList(this);
            
                // The port is reopened on each call, replacing serialPort; this is how the
                // connection resumes listening after stealPort or a failed connect.
                serialPort = ModemManager.initializeSerialPort(portName, getName());
                ModemManager.addToConnectionMap(this, portName);
                ModemManager.getModemAtPort(serialPort);
    
                if (trace.detail) trace.info("Starting CMnetInternalDialInConnection thread..");
                serialPortThread = new DialInSerialPortThread(this, serialPort, portName, dialInOnly, modemResetInterval);
                serialPortThread.start();
            }
        }
    }

    protected void setState(State newState) {
        State saved = getState();
        super.setState(newState);
        // Only the CONNECTION_FAILED to NOT_CONNECTED transition restarts listening; other
        // transitions leave the existing listener in place.
        if (saved == CONNECTION_FAILED && newState == NOT_CONNECTED) listenForDialIn();
    }

    public void stealPort() {
        // Gives the port up to another user: stops the listener and closes the port; listening
        // resumes only via listenForDialIn.
        synchronized (lock) {
            serialPortThread.stopThread();
            serialPort.close();
            serialPort = null;
        }
    }

    public List findPollableGateways() {
        List gateways = new ArrayList();
        gateways = CMnetPollUtility.findPollableGateways(site);
        return gateways;
    }

    public boolean isPollingContinuous() { return false; }

    public int getPollingInterval() { return 0; }

    public boolean areTrendsEnabled() { return !getDisableFieldEvents(); }

    public boolean areEventsEnabled() { return !getDisableFieldEvents(); }

    public int getSite() { return site; }

    public void registerForEventsAndTrends() { ec.registerForEventsAndTrends(); }

    public void unregisterForEventsAndTrends() { ec.unregisterForEventsAndTrends(); }

    protected void auditMe(UserSession user, String msg) {
        Operator me = null;
        if (user != null )
            me = user.getOperator();
        // Log connection state change
        if (site != 0) previousConnectedSite = site;

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode location = CoreSiteNode.getSiteFromNumber(session, previousConnectedSite);
            AuditLog.logComment(me, location, msg, "");
        } catch (CoreDatabaseException e) {
            // If the site lookup fails the comment is still logged, just with no location.
            AuditLog.logComment(me, null, msg, "");
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    private boolean validateConnection() {
        try {
            CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
            // Site is stored before the checks, so it stays set to the caller's value even when
            // validation fails.
            site = wruc.getWruSite();
            String system = wruc.getSystemName();
            if (!CMnetPollUtility.doesSiteExist(site)) {
                String msg = "Site of device that called us does not exist in our database. ";
                throw new ConnectionException(msg);
            }

            // System names compare case-insensitively; connSystem defaults to "CHK" when not
            // configured.
            if (!system.equalsIgnoreCase(connSystem)) {
                String msg = "System of device that called us does not match our system name. ";
                throw new ConnectionException(msg);
            }
        } catch (ConnectionException e) {
            String msg = "Can not validate incoming connection. ";
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.CONNECTION_ERROR, msg + e.getMessage());
            return false;
        }
        return true;
    }

}
