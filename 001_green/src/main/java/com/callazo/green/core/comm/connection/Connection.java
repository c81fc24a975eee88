package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DESCRIPTION: Abstract base class for all connection types
 */
public abstract class Connection {
    private static final CJTrace trace = new CJTrace(Connection.class);

    // class to represent each of the possible states that a connection can be in
    public static class State {
        private String name;
        private String key;

        private State(String name, String key) {
            this.name = name;
            this.key = key;
        }

        public String toString() {
            return name;
        }

        public String getKey() {
            return key;
        }
    }


    /** 
    *	 This is the initial state for a Connection.  When this
    *   state is reached from the NO_RESOURCES state, the 
    *   connection will immediately begin trying to re-connect.
    *   If it's reached after invoking disconnect, it's an 
    *   in-active state.
    */
    public static final State NOT_CONNECTED = new State("Not connected", "Not_Connected");
    /**
     * This state denotes a connection which is in the process of trying
     * to connect.  The connection has not yet completed this action
     * or encountered a NO_RESOURCES condition.
     */
    public static final State CONNECTING = new State("Connecting", "Connecting");
    /**
     * This state denotes a connection which is already connected.
     */
    public static final State CONNECTED = new State("Connected", "Connected");
    /**
     * This state denotes a connection which is in the process of disconnecting.
     */
    public static final State DISCONNECTING = new State("Disconnecting", "Disconnecting");
    /**
     * This state denotes a connection which was in the CONNECTED state, but has
     * been disconnected due to the endpoint (Comtrol server or to the I/O 
     * device) disconnecting.
     */
    public static final State CONNECTION_LOST = new State("Connection Lost", "Connection_Lost");
    /**
     * This state denotes a connection which cannot be established.  This is returned
     * if there are no connection resources available, the Comtrol server
     * is down/unreachable, or a modem link cannot be established.
     */
    public static final State CONNECTION_FAILED = new State("Connection failed", "Connection_Failed");

    /**
     * This class represents a connection which is not running.  The state associated with this
     * connection should be announced if the connections protocol layer has shutdown.
     */
    public static final State STOPPED = new State("Stopped", "Stopped");

    // list of all states in which a connection is considered disconnected.
    private static final List DISCONNECTED_STATES = Arrays.asList(new State[]{NOT_CONNECTED, CONNECTION_LOST, CONNECTION_FAILED, STOPPED});

    /**
     * Default connection idle disconnect time in minutes
     */
    protected static final int DEFAULT_IDLE_DISCONNECT_TIME = 20;

    /**
     * return codes from physicalConnect; LOWLEVEL_NO_RESOURCES indicates that the connection was
     * not established because we are waiting on physical resources
     */
    protected static final int LOWLEVEL_CONNECTED = 1;
    /**
     * The subclass returns this when physical resources are exhausted; doConnect then frees the
     * least recently used connection and tries again.
     */
    protected static final int LOWLEVEL_NO_RESOURCES = 2;

    // map of all open ConnectionSessions for this Connection
    protected final Map userMap =
            Collections.synchronizedMap(new TreeMap());

    // reference name of the connection definition in the tree
    protected String connNodePath;
    // idle disconnect timeout in whole minutes
    protected int idleDisconnectTime = DEFAULT_IDLE_DISCONNECT_TIME;
    // display name of this connection
    protected String name;
    // value indicates whether unsolicited events should be disabled for the connection.
    protected boolean disableFieldEvents = false;

    // observable value for tracking current connection state
    private final CJObservableValueImpl<State> stateObservable =
            new CJObservableValueImpl<State>(STOPPED);

    /**
     * Wait up to the specified amount of time for a state change.  The current state will be returned.
     *
     * @param lastState  the state to change from
     * @param ms         the maximum amount of time to wait.
     * @return the current state
     * @see CJObservableValue#waitForValueChange
     */
    public State waitForStateChange(State lastState, int ms) {
        // Returns the current state, which may still equal lastState if ms ran out; callers must
        // check it rather than assume a change.
        return stateObservable.waitForValueChange(lastState, ms);
    }

    /**
     * Wait up to the specified amount of time for the connection to go to the specified state.  The current state will be returned.
     *
     * @param waitState The state to wait for.
     * @param ms        the maximum amount of time to wait.
     * @return the current state
     * @see CJObservableValue#waitForValue
     */
    public State waitForState(State waitState, int ms) {
        return stateObservable.waitForValue(waitState, ms);
    }

    // connection lock forces sequential/synchronous processing of connections
    protected final Lock connectionLock = new ReentrantLock();

    // timer which dictates remaining time in which the connection will remain locked
    private CJSecondsTimer lockTimer = new CJSecondsTimer();
    // timer used to track when to attempt to re-connect after a failure.  This
    // timer gets set to 1 minute in the CONNECTION_FAILED state.
    private CJSecondsTimer retryTimer = new CJSecondsTimer();
    // lock counter counts how many times an API has asked to keep a connection
    // alive beyond the idle disconnect time.
    private int lockCount = 0;

    // map of ConnectionTuningParams used for troubleshooting/tuning
    protected Map tuningParameters = new TreeMap();

    /**
     * Create an instance of the Connection class which can be used to talk to BACnet, CCN, 
     * or CMnet devices.
     *
     * @param connNode the <i>/network</i> definition node of the network to which we are connecting.
     * @throws ConnectionException
     */
    static final Connection createConnection(CoreNode connNode) throws ConnectionException {
        // load the connection type property from connection
        ConnectionType connType;

        // Only CJDataValueException from reading the type is wrapped here; a ConnectionException
        // from a subclass constructor passes through unchanged.
        try {
            // create appropriate connection based on connection type
            connType = getConnectionType(connNode);

            // Identity comparison against the ConnectionType constants; a type with no branch here
            // ends in "Unhandled connection type", not null.
            if (connType == ConnectionType.BACNET_IP)
                return new BACnetIPConnection(connNode);
            else if (connType == ConnectionType.BACNET_ARCNET)
                return new BACnetArcnetConnection(connNode);
            else if (connType == ConnectionType.CMNET_IP)
                return new CMnetIPConnection(connNode);
            else if (connType == ConnectionType.BACNET_EXTERNAL_DIALOUT)
                return new BACnetExternalDialOutConnection(connNode);
            else if (connType == ConnectionType.CMNET_SERIAL)
                return new CMnetSerialConnection(connNode);
            else if (connType == ConnectionType.CMNET_INTERNAL_DIALOUT)
                return new CMnetInternalDialOutConnection(connNode);
            else if (connType == ConnectionType.CMNET_INTERNAL_DIALIN)
                return new CMnetInternalDialInConnection(connNode);
            else if (connType == ConnectionType.BACNET_RNET)
                return new BACnetRnetConnection(connNode);
            else if (connType == ConnectionType.BACNET_SERIAL)
                return new BACnetSerialConnection(connNode);
            else if (connType == ConnectionType.BACNET_INTERNAL_DIALOUT)
                return new BACnetInternalDialOutConnection(connNode);
            else if (connType == ConnectionType.BACNET_INTERNAL_DIALIN)
                return new BACnetInternalDialInConnection(connNode);
            else if (connType == ConnectionType.NO_CONNECT)
                return new NoConnectConnection(connNode);
            else if (connType == ConnectionType.CCN_IP)
                return new CcnIPConnection(connNode);
            else
                throw new ConnectionException("Unhandled connection type " + connType);
        } catch (CJDataValueException ex) {
            throw new ConnectionException(connNode + " has unknown connection type: " + ex.getMessage());
        }
    }

    public static ConnectionType getConnectionType(CoreNode connNode) throws CJDataValueException {
        String defPath = connNode.getAttribute(CoreNode.DEFINITION);
        // The type is the last segment of the definition path, for example "/defs/bacnet_ip" gives
        // "bacnet_ip"; a path with no '/' uses the whole string, because lastIndexOf returns -1
        // and substring starts at 0.
        String connStr = defPath.substring(defPath.lastIndexOf('/') + 1);
        return ConnectionType.fromString(connStr);
    }

    /**
     * Construct a connection for the specified connection type.
     *
     * @param connNode the connection point node associated with this connection
     */
    protected Connection(CoreNode connNode) {
        // load display name of connection
        this.name = connNode.getAttribute(CoreNode.DISPLAY_NAME);

        // get reference name of connection point node and build proper reference path
        this.connNodePath = connNode.getPath();
    }

    public boolean mustBeSingle() {
        return false;
    }


    /**
     * Get the name of this connection.
     *
     * @return the name of the connection
     */
    public String getName() {
        return name;
    }

    /**
     * Get the current state of the connection.
     *
     * @return the current connection state
     */
    public State getState() {
        return stateObservable.getValue();
    }

    /** Tests if the state implies the connection is disconnected
     * @param state a state
     * @return true if the state represents a disconnected connection.
     */
    public static boolean isDisconnectedState(State state) {
        return DISCONNECTED_STATES.contains(state);
    }

    /**
     * Get the observable state of the Connection.
     *
     * @return an observable object containing the connection state and listeners can
     * only be added or removed, but not directly modified.
     */
    public CJObservableValue<State> getStateObservable() {
        return stateObservable;
    }

    /**
     * set the new state for the connection
     *
     * @param newState the new state
     */
    protected void setState(State newState) {
        // CONNECTION_FAILED arms a 60 second retry window; checkTimers moves the connection back
        // to NOT_CONNECTED only after this timer expires, and connect refuses every attempt until
        // then.
        if (newState == CONNECTION_FAILED) {
            // if connection has failed, set the retryTimer to 1 minute
            retryTimer.set(60);
        }
        // The timer is set before the value changes, so a listener woken by CONNECTION_FAILED
        // already sees the full retry time remaining.
        stateObservable.setValue(newState);
    }

    /**
     * Gets a collection of connection sessions associated with the connection.
     *
     * @return the collection of UserSessions which can operate on the connection.
     */
    public Collection getSessions() {
        // return a collection of connection sessions
        return userMap.values();
    }

    /**
     * Get the connections auto-disconnect period
     *
     * @return the current time in minutes
     */
    public int getIdleDisconnectTime() {
        return idleDisconnectTime;
    }

    /**
     * Get the current number of users using or sharing the connection
     *
     * @return number of active user sessions
     */
    public int getUserCount() {
        return userMap.size();
    }

    /**
     * Get current# of session locks
     *
     * @return current number of locks
     */
    public int getLockCount() {
        return lockCount;
    }

    /**
     * Get the time remaining on the users session lock
     *
     * @return time remaining on user session lock in seconds
     */
    public int getLockTimeRemaining() {
        return lockTimer.remaining();
    }

    /**
     * If not connected, the amount of time remaining until another retry attempt
     * will be made.
     *
     * @return time remaining before next connection retry in seconds
     */
    public int getRetryTimeRemaining() {
        return retryTimer.remaining();
    }

    /**
     * Get the reference name of this connection.
     *
     * @return Reference name of this connection
     */
    public String getConnectionPath() {
        return connNodePath;
    }

    /**
     * Gets the status of the property that controls whether field events are disabled for the connection.
     *
     * @return <i>true</i> if unsolicited events from the BACnet device should be disabled.
     * @see #disableFieldEvents
     */
    public boolean getDisableFieldEvents() {
        return disableFieldEvents;
    }

    /**
     * Get a list of connection statistics collected on the connection.
     *
     * @return Collection of com.callazo.green.comm.statistic objects for the connection.
     */
    public List getStatistics() {
        // this is implemented by child classes
        return new ArrayList();
    }

    /**
     * Disconnect all sessions for this connection.
     */
    public void disconnectAll() {
        // disconnects all connections
        disconnect(null, false);
    }

    boolean isRemovable() {
        return getState() == STOPPED;
    }

    /**
     * This method is called immediately after a connection is established.  Connections which
     * need to synchronize their clocks will override this abstract method in the child class.
     * This will be called unconditionally, whether we have a .Net client connection or not.
     *
     * @return Should BACnet Time Synchronization be done on start?
     */
    public abstract boolean needsTimeSyncOnConnect();

    /**
     * This method returns an implementation of the ClientService responsible for communicating with the connected server.
     *
     * @return The client service
     */
    public abstract CJService getClientService();

    /**
     * @return The server service
     */
    public abstract CJService getServerService();


    /**
     * Child connection classes override this method to determine whether the
     * core will attempt to auto-reconnect or not.
     *
     * @return <i>true</i> if the connections protocol layer should startup.
     */
    protected abstract boolean isMonitored();

    /**
     * This connection type specific method is invoked by the <i>start</i> method to initialize
     * the services associated with the connection.
     * <p>
     * Note: This connection will not be started unless at least one connection point references the connection.
     *
     * @throws ConnectionInitializationException if construction of the connection fails.
     */
    protected abstract void initializeServices() throws ConnectionInitializationException;


    /**
     * This connection type specific method is invoked by the <i>stop</i> method to shutdown the
     * services associated with the connection.
     */
    protected abstract void shutdownServices();

    /**
     * Registers with the <i>Core Services</i> and attempts to start the requested service.  If successful this connection will also be listed in the <i>Service Manager</i>.
     *
     * @param serviceNameExtension is appended to the connection name and reference path to provide a unique service name.
     * @param service              is an instance of a CJService implementation as listed to the right.
     * @throws ConnectionInitializationException if the named service cannot be started.
     */
    protected void startService(String serviceNameExtension, CJService service) throws ConnectionInitializationException {
        try {
            if (!Core.registerAndStartService(getName() + " " + serviceNameExtension, connNodePath + " " + serviceNameExtension, service))
                throw new ConnectionInitializationException("Connection cannot start as this product does not support it.");
        } catch (Exception e) {
            throw new ConnectionInitializationException("Error starting connection.  Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Stops and unregisters the named CJService.
     *
     * @param serviceNameExtension is the extension to the tree reference name used when the service was started.
     */
    protected void stopService(String serviceNameExtension) {
        Core.unregisterAndStopService(connNodePath + " " + serviceNameExtension);
    }

    /**
     * Start the connection instance.  When this method returns, the connection will either be in
     * the <code>STOPPED</code> state or the <code>NOT_CONNECTED</code> state.
     * This method should be called before the connection can be used for
     * communication.
     *
     * @param allowInterrupt <i>true</i> to establish the connection in a separate thread instead of the current one
     * @throws ConnectionInitializationException
     */
    public void start(boolean allowInterrupt) throws ConnectionInitializationException {
        // connect lock protects sequential connections and disconnects
        connectionLock.lock();

        try {
            // Starting is a no-op in any state other than STOPPED, so a second start on a running
            // connection does nothing.
            if (getState() == STOPPED) {
                // Configuration is loaded before services start; loadConfiguration throws if no
                // network references this connection, so an unused connection stays STOPPED.
                loadConfiguration();

                try {
                    initializeServices();
                } catch (ConnectionInitializationException e) {
                    // Partly started services are shut down before rethrowing, so a failed start
                    // never leaves services registered while the state is STOPPED.
                    shutdownServices();
                    throw e;
                } catch (CJRuntimeException e) {
                    shutdownServices();
                    throw new ConnectionInitializationException(e.getMessage());
                }
                // update state to NOT_CONNECTED
                setState(NOT_CONNECTED);

                // Connections, other than those which are created on-demand and are dial-out, have no list of users
                // and are autoconnect.
                if (isMonitored()) {
                    // With allowInterrupt the caller returns in NOT_CONNECTED or CONNECTING, and
                    // the connect outcome is visible only through the state observable.
                    if (allowInterrupt) {
                        // launch a new thread to establish the connection, so as not to tie up the caller
                        Thread connectThread = new Thread(new Runnable() {
                            public void run() {
                                // This thread waits on connectionLock, so it cannot begin
                                // connecting until start releases the lock.
                                try {
                                    // for this connection, we won't pass a user session, so that upon a failure
                                    // to connect, we won't find and user information to prompt.  When that occurs, the
                                    // autodisconnect manager will detect that we need to re-connect and will attempt
                                    // to do so.
                                    connect(null);
                                } catch (ConnectionException e) {
                                    // connection failed or is shutting down
                                }
                            }
                        });

                        // launch connection in separate thread
                        connectThread.start();
                    } else {
                        try {
                            // for this connection, we won't pass a user session, so that upon a failure
                            // to connect, we won't find and user information to prompt.  When that occurs, the
                            // autodisconnect manager will detect that we need to re-connect and will attempt
                            // to do so.
                            // Note: connect will not return until its connected, unless a failure occurs
                            connect(null);
                        } catch (ConnectionInitializationException e) {
                            // An initialization failure is passed on to the caller, while an
                            // ordinary connect failure is dropped because the state already
                            // records CONNECTION_FAILED.
                            throw e;
                        } catch (ConnectionException e) {
                            // connection failed
                        }
                    }
                }
            }
        } finally {
            // release connection lock
            connectionLock.unlock();
        }
    }

    /**
     * Connects to the connection for the specified connection session
     * If not connected to the connection yet, we perform the physical/protocol
     * connects.  The connection session will not be returned for autoconnect
     * connections, since they don't have a list of users.
     *
     * @param user the user session
     * @return the connection session
     * @throws ConnectionException if an error occurred on connect
     */
    protected ConnectionSession connect(UserSession user) throws ConnectionException {
        // make sure no other users can change session list
        connectionLock.lock();

        // The state checks and transitions below all run under connectionLock, so two callers
        // cannot both see NOT_CONNECTED and connect twice.
        try {
            // if in stopped state, then the connection is not active
            if (getState() == STOPPED)
                throw new ConnectionException("Connection in stopped state.");

                // if in connection failed state, then any attempt to make a connection should fail
            else if (getState() == CONNECTION_FAILED)
                throw new ConnectionException("Connection in failed state.");

                // if disconnected then connect to connection
            else if (getState() == NOT_CONNECTED) {
                // Only NOT_CONNECTED triggers a real connect; CONNECTED, CONNECTION_LOST,
                // DISCONNECTING and CONNECTING fall through and just attach the user session.
                try {
                    // update connection last state to CONNECTING
                    setState(CONNECTING);

                    // Add the connection to check timer list, spawning the auto-disconnect thread if necessary.
                    ConnectionManager.addToCheckTimerList(this);

                    // start connection manually the first time
                    doConnect(user);

                    // update state to connected and log an audit message.
                    setState(CONNECTED);

                    // NoConnectConnection is left out of the audit trail on connect and on
                    // disconnect.
                    if( !(this instanceof NoConnectConnection) )
                        auditMe(user, "Connected to \"" + getName() + "\" connection.");

                } catch (ConnectionInitializationException cie) {
                    // could not initialize the connection, set state back to STOPPED, and tell the auto-disconnect
                    // manager to let go of the connection.  The connection has failed its startup
                    // Note that this should never happen when doing an autoconnect, so no message
                    // will be sent to the Swing based clients.
                    setState(STOPPED);
                    // The connection leaves the timer list because a STOPPED connection is never
                    // reconnected by checkTimers.
                    ConnectionManager.removeFromCheckTimerList(this);

                    // shutdown a partially started services.
                    shutdownServices();

                    // throw the exception to the caller indicating that the connect failed and provide any reason.
                    auditMe(user, "Failed to connect to \"" + getName() + "\" connection.  Transitioned to STOPPED.");
                    // Thrown after STOPPED is set and the services are shut down, so the caller
                    // must call start again before it can reconnect.
                    throw cie;
                } catch (ConnectionException e) {
                    // could not connect, set status to CONNECTION_FAILED
                    setState(CONNECTION_FAILED);

                    // log message to client if we were doing a dialing connection of some
                    // kind because somebody tried to use it.  This will always be false in
                    // the case of autoconnect connections or if failure was connecting to protocol.
                    if (user != null && isDialup())
                        user.notifyUser(4101, e.getMessage());

                    // After CONNECTION_FAILED the connection stays on the check timer list, and
                    // checkTimers resets it to NOT_CONNECTED once the 60 second retry timer runs
                    // out.
                    auditMe(user, "Failed to connect to \"" + getName() + "\" connection.");

                    // re-throw the exception back to the caller so that they can handle it as well.
                    throw e;
                }
            }

            // return null if no user was supplied (autoconnect connection)
            if (user == null)
                return null;

            // get any existing connection session for the connection
            ConnectionSession session = findSession(user);

            // if not connected to connection create session
            if (session == null)
                session = createSession(user);

            // set session activity timeout
            session.setActivityTimer(idleDisconnectTime * 60);

            // return new connection session to caller
            return session;

        } finally {
            // release connection lock
            connectionLock.unlock();
        }
    }

    protected boolean isDialup() {
        return false;
    }

    /**
     * Connect the physical connection for the connection
     *
     * @param user the user session
     * @throws ConnectionException if an error occurs trying to physically
     *                             connect
     */
    protected abstract int physicalConnect(UserSession user) throws ConnectionException;

    /**
     * Disconnect the physical connection
     */
    protected abstract void physicalDisconnect();

    /**
     * Connect the protocol connection inside the physical
     *
     * @param user the user session
     * @throws ConnectionException if an error occurs trying to protocol
     *                             connect
     */
    protected abstract void protocolConnect(UserSession user) throws ConnectionException;

    /**
     * Disconnect the protocol inside the physical connection
     */
    protected abstract void protocolDisconnect();

    /**
     * This routine is called to connect by tightening up the pipe as it were.
     * This is done in different ways by the different connection types, thus
     * the abstract routine.
     *
     * @throws ConnectionException
     */
    private void doConnect(UserSession user) throws ConnectionException {
        // Each LOWLEVEL_NO_RESOURCES result frees one other connection and retries; the loop ends
        // only on success, or when disconnectLRUConnection throws OutOfConnectionResources because
        // nothing can be freed.
        while (physicalConnect(user) == LOWLEVEL_NO_RESOURCES)
            disconnectLRUConnection(user);
        try {
            // If the protocol layer fails, the physical link opened above is closed before
            // rethrowing, so no physical resource is held after a failed connect.
            protocolConnect(user);
        } catch (ConnectionException e) {
            physicalDisconnect();
            throw e;
        }
    }

    /**
     * Disconnect from the I/O device.  This frees up your com, modem, or IP session so that
     * another connection can be established.
     */
    private void doDisconnect() {
        // Teardown runs in the reverse of connect order: protocol first, then the physical link it
        // runs on.
        protocolDisconnect();
        physicalDisconnect();
    }

    /**
     * Override this method if you want to change the behavior of the connection when a
     * stop is initiated.
     */
    protected void interruptConnect() {
    }

    /**
     * Disconnect any open sessions associated with the connection.  The state of the
     * tree is not effected by this method and will likely be CONNECTED on completion,
     * unless the AutoDisconnect thread subsequently disconnects.
     *
     * @param session a connection session
     * @param reset   <i>true</i> if lockCount should be cleared.
     */
    protected void disconnect(ConnectionSession session, boolean reset) {
        // if session was specified algorithm is for it to only disconnect its self
        if (session != null) {
            // get user associated with connection
            UserSession user = session.getUser();

            // find connection session for the user
            ConnectionSession connSession = findSession(user);

            // if connection and active user session is the same then remove user
            // from general map
            if (connSession == session)
                userMap.remove(user);
        }
        // session is null so disconnect all from connection
        else
            userMap.clear();


        // Clearing lockCount, and passing reset on as force, lets checkForAutoDisconnect close
        // even a monitored connection that API locks would otherwise keep open.
        if (reset)
            lockCount = 0;

        // close connection if connected with no users and lock count is 0
        checkForAutoDisconnect(reset);
    }

    /**
     * A low level connection class calls this routine when pipe is lost
     */
    protected void handleDroppedConnection() {
        // The state is set to CONNECTION_LOST first, so the disconnect below sees that state and
        // cleans up the physical link, moves to NOT_CONNECTED and logs the loss.
        setState(CONNECTION_LOST);
        disconnect(null, true);
    }

    /**
     * Shutdown the connection instance.  When this method returns, the connection will be in
     * the <code>stopped</code> state, and will need to be restarted to operate again.
     *
     * @param maxWaitMs The maximum time to wait in milliseconds to disconnect.
     */
    public void stop(int maxWaitMs) {
        // connection manager should prevent this
        if (getState() == STOPPED)
            return; // should not happen

        // give the connection a chance to interrupt itself.  Waiting will be done while not
        // holding the connection lock.
        if (getState() == CONNECTING)
            interruptConnect();

        // Now get the connection lock so that things can't/won't change
        connectionLock.lock();

        // The sessions are cleared with a forced disconnect, then the loop below waits for a
        // disconnected state, but never longer than maxWaitMs.
        try {
            // force disconnect
            disconnect(null, true);

            // save current state of the conncetion
            Connection.State curState = getState();

            // wait for a state change, but only for up to maxWaitMs ms
            CJTimer waitTimer = new CJTimer(maxWaitMs);

            // loop until waitTimer expires or the current state indicates that the
            // connection was disconnected.
            while (!waitTimer.expired() && !isDisconnectedState(curState))
                curState = waitForStateChange(curState, (int) waitTimer.remaining());

            // if after loop above, the state is not a disconnected state, log a warning
            if (!isDisconnectedState(curState))
                if (trace.general) trace.info("Could not disconnect connection. Shutting down anyway.");

            // shutdown a client or server service.
            shutdownServices();

            // after stop operation succeeds, set connection state to STOPPED
            setState(STOPPED);

        } finally {
            // unlock connection
            connectionLock.unlock();
        }
    }

    /**
     * This is the method called by the AutoDisconnect thread in order to determine
     * if the connection should be disconnected.
     * WARNING: called by auto-disconnect thread.
     */
    protected final void checkTimers() {
        // Runs on the auto-disconnect thread without taking connectionLock; the userMap monitor is
        // held while expired sessions are removed so the iteration does not race with other map
        // changes.
        if (getState() == CONNECTED) {
            // when connected, loop through the collection of connection sessions, and remove
            // them from the collection when their timers expire. 
            synchronized (userMap) {
                Iterator it = userMap.values().iterator();
                while (it.hasNext()) {
                    ConnectionSession session = (ConnectionSession) it.next();
                    // A session expires when its activity timer reaches 0; connect sets that timer
                    // to idleDisconnectTime * 60 seconds, for example 20 minutes gives 1200
                    // seconds.
                    if (session.getActivityTimeRemaining() == 0)
                        it.remove();
                }
            }

            // since the lockTimer is not synchronized to the idleDisconnect timer, make sure the
            // lockCount is reset when the lockTimer expires.
            if (lockTimer.expired())
                lockCount = 0;

            // check to see if the connection should be disconnected.
            checkForAutoDisconnect(false);
        } else if (getState() == CONNECTION_FAILED && retryTimer.expired()) {
            // connection failed, so allow auto-reconnect by removing the connection
            // from the auto-disconnect check list and setting the state to NOT_CONNECTED


            // remove connection from the AutoDisconnection check timer list
            ConnectionManager.removeFromCheckTimerList(this);

            // change the connection state to NOT_CONNECTED, allowing the connection to be 
            // re-established.
            setState(NOT_CONNECTED);
        }
    }

    /**
     * Disconnects the connection, even if the connection is otherwise supposed to be shared.
     * Shared connections include those connections which have multiple connection points connected to the
     * same modem port, or in the case of IP based connections, network points which are associated
     * with the same network.
     * <p/>
     * This can only occur if:
     * <ol><li>There are no remaining sessions
     * <li> We are not supposed to be on-line all the time
     * <li> Our lock count is 0
     * </ol>
     */
    protected final void checkForAutoDisconnect(boolean force) {
        // Force this whole thing to work sequentially so we don't get into trouble
        connectionLock.lock();

        // The state is read under the lock so the decision and the transition below cannot
        // interleave with connect or stop.
        try {
            // get current connection state
            State state = getState();

            // This leaves us in the CONNECTED state only if there remains an
            // open user session, the lock count is non-zero, or we are not on-line all
            // of the time (auto-disconnect).
            if ((isMonitored() && !force) || state != CONNECTED
                    || !userMap.isEmpty() || lockCount != 0) {
                // connection probably was lost
                if (state == CONNECTION_LOST) {
                    // because the conn was lost, we need to remove the connection
                    // from the timer list
                    ConnectionManager.removeFromCheckTimerList(this);

                    // ensure physical connection is closed to clean up any IP connections
                    // and/or other resources.  We are in the lost state most likely
                    // because the ethernet pipe was cut or a modem line was dropped.
                    physicalDisconnect();

                    // update connection state to NOT_CONNECTED, theoretically so that
                    // a new connections can be established.
                    setState(NOT_CONNECTED);

                    // log to audit the lost connection
                    auditMe(null, "Lost \"" + getName() + "\" connection.");
                }

                // Connection has at least one user or code locking it up
                return;
            }

            // set state to DISCONNECTING
            setState(DISCONNECTING);

            // remove connection from the list
            ConnectionManager.removeFromCheckTimerList(this);

            // actually disconnect the connection
            doDisconnect();

            // set connection state to NOT_CONNECTED
            setState(NOT_CONNECTED);

            // log to audit that we disconnected the connection
            if( !(this instanceof NoConnectConnection) )
                auditMe(null, "Disconnected from \"" + getName() + "\" connection.");
        } finally {
            // unlock the connection
            connectionLock.unlock();
        }
    }

    /**
     * Determine whether this connection is in a state to be started.
     * <p>
     * Override this method to add additional checks and throw an exception if the conditions are not met.  Be sure to call super.<p>
     * Note: it is the responsibility of the caller to call this method with the
     * current tree under its transaction so that state changes associated with other
     * connection points on the network node are taken into consideration.
     *
     * @throws ConnectionInitializationException if start cannot be initiated.
     */
    protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException {
        // if nothing is connected to connection, then there is no reason to start it.
        List connPoints = findMyConnectionPoints(node.getSession());
        // An empty list also comes back when the lookup fails, so a lookup error here also reads
        // as "not used".
        if (connPoints.size() == 0)
            throw new ConnectionInitializationException("Connection is not used.");
    }

    /**
     * loads the configuration information for use by the connection.
     *
     * @throws ConnectionInitializationException
     */
    private void loadConfiguration() throws ConnectionInitializationException {
        CoreDataSession session = null;

        // Any failure other than ConnectionInitializationException is wrapped and traced; the data
        // session is always closed in the finally block.
        try {
            session = CoreDataSession.open();

            // get the connection network node from the connection path
            CoreNode connNode = session.getRoot().evalToNode(connNodePath);

            // check if the connection should be started
            validateStartConditions(connNode);


            // set the new name of the connection
            name = connNode.getAttribute(CoreNode.DISPLAY_NAME);

            // If there is an idledisconnect child node, set the idleDisconnectTime from it.
            if (connNode.hasChild("idledisconnect"))
                idleDisconnectTime = connNode.getChild("idledisconnect").asInteger().getValue();

            // load connection tuning parameters
            loadTuningParameters(connNode);

            try {
                // load the connection specific configuration after the default items have been loaded.
                loadConfiguration(connNode);
            } catch (ConnectionException e) {
                // Can't load parameters, abort
                throw new ConnectionInitializationException("Cannot load configuration information for " + getName() + ".  Reason: " + e.getMessage());
            }
        } catch (ConnectionInitializationException e) {
            // Something blew up to cancel our startup.  Rethrow to the caller.
            throw e;
        } catch (Exception e) {
            String msg = "Error loading configuration information for " + getName() + ".  Reason: ";
            if (trace.general) trace.error(msg, e);
            throw new ConnectionInitializationException(msg + e.getMessage());
        } finally {
            // close the green session.
            if (session != null) session.close();
        }
    }

    /**
     * Read the tuning parameters from the <i>tuningparams</i> node and place them in to the tuningParameters map.
     *
     * @param node is the connection point definition.
     */
    private void loadTuningParameters(CoreNode node) {
        // A missing tuningparams node, or a missing child value, leaves the map without that
        // entry; getTuningParameter then throws for the missing name.
        try {
            // check to see if the tuning params sub-node exists
            if (node.hasChild("tuningparams")) {
                // get the tuning params sub-node
                CoreNode parent = node.getChild("tuningparams");

                // get any children for the sub-node
                List children = parent.getChildren();
                Iterator iter = children.iterator();

                // iterate over and load any tuning param children
                while (iter.hasNext()) {
                    // get the other attributes used to contruct a ConnectionTuningParam
                    CoreNode child = (CoreNode) iter.next();
                    // The description takes name as loaded so far, which is why loadConfiguration
                    // reads the display name before it calls this.
                    String description = name + " " + child.getDisplayName();
                    TuningParameter myTune =
                            new TuningParameter(description, child.getIntAttribute(CoreNode.VALUE, 0));

                    // add tuning parameter to connections tuning parameter collection
                    tuningParameters.put(
                            child.getReferenceName(), myTune);
                }

            }
        } catch (CoreNotFoundException ex) {
        } // "If the node is not found , its ok, no big deal"
    }

    /**
     * Load the configuration information for the connection.
     * <p>
     * Note: When overriding this method, first call their parent's method to ensure that the default elements
     * of the configuration are processed.
     */
    protected abstract void loadConfiguration(CoreNode connNode) throws ConnectionException;

    /**
     * Find the connection session for a specified user.  If no session exists, <i>null</i> is returned
     *
     * @param user the user corresponding to the connection session
     * @return the connection session for the specified user, or <i>null</i> if no session was found.
     */
    protected final ConnectionSession findSession(UserSession user) {
        // Sessions are keyed by UserSession in a TreeMap, so UserSession keys must be mutually
        // comparable; a null key is not supported by the natural-ordering TreeMap.
        return (ConnectionSession) userMap.get(user);
    }

    /**
     * Create a new connection session for a specified user
     *
     * @param user the user associated with the connection session
     * @return the new connection session
     */
    protected final ConnectionSession createSession(UserSession user) {

        ConnectionSession session = new ConnectionSession(this, user);


        // A second session for the same user replaces the first, and isActive then returns false
        // for the replaced one.
        userMap.put(user, session);

        return session;
    }


    /**
     * Gets the configured BACnet network number for this connection.
     */
    public int getBACnetSystemNetworkNumber() {
        throw new UnsupportedOperationException("Call only allowed on BACnet connections");
    }


    /**
     * Get String of private connection configuration parameters
     */
    public abstract String getParamDescription();

    /**
     * Get String of private connection configuration parameters
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String linebreak = System.getProperty("line.separator");

        buf.append(getParamDescription());
        buf.append(linebreak);

        // drop all the ConnectionTuningParameters into the string
        if (tuningParameters != null) {
            buf.append("Tuning parameters:");
            buf.append(linebreak);
            Iterator iter = tuningParameters.values().iterator();

            // for each connection tuning parameter object in the map, append
            // the name, a "=", and then the tuning parameters value.
            while (iter.hasNext()) {
                TuningParameter par = (TuningParameter) iter.next();
                buf.append(par.getName());
                buf.append("=");
                buf.append(par.getValue());
                buf.append(linebreak);
            }
        }

        return buf.toString();
    }

    /**
     * Find BACnet connection network nodes associated with ths connection.
     *
     * @param session is a valid CoreDataSession to be used for iteration before the connection has been fully initialized.
     * @return a List of network nodes the use this connection.
     */
    public List findMyConnectionPoints(CoreDataSession session) {
        // create list to hold network nodes which reference the specified connection
        List pointList = new ArrayList();

        try {
            // get a collection of all top-level (non-sub) networks
            List networks = CoreNetwork.findTopLevelNetworks(session);
            // Do for each top-level network
            for (Object network1 : networks) {
                // get the network node from the iterator
                CoreNode network = (CoreNode) network1;
                // get the connection point from the network node
                CoreNode connNode = network.getChild(RefName.CONNECTION);
                // get the target reference path associated with the network node connection point
                String target = connNode.getAttribute(CoreNodeConstants.TARGET, "");
                // if connection point references this connection node then
                // add connection point to collection
                if (target.equalsIgnoreCase(getConnectionPath())) {
                    pointList.add(connNode);
                }
            }
        } catch (CoreNotFoundException e) {
            String msg = "Error locating connection points for " + getName() + ".  Reason: ";
            if (trace.general) trace.error(msg, e);
        }

        // return the connection points found so far, possibly none
        return pointList;
    }


    /**
     * Find a tuning parameter based on the parameters name
     *
     * @param name The connection tuning parameter name (Use TuningParameter constants)
     * @return The tuning parameter corresponding to the name
     * @see TuningParameter
     */
    public TuningParameter getTuningParameter(Constant name) {
        // Throw an exception if tuningParameters collection doest contain 
        // a tuning param with the requested name
        if (!tuningParameters.containsKey(name.toString())) {
            String msg = "Tuning parameter '" + name + "' was not found for this connection (" + getName() + "). ";
            if (trace.general) trace.error(msg);
            throw new CJRuntimeException(msg);
        }

        return (TuningParameter) tuningParameters.get(name.toString());
    }

    /**
     * Disconnect the LRU connection for the specified user
     *
     * @param user the user session
     */
    protected void disconnectLRUConnection(UserSession user) throws OutOfConnectionResources {
        ConnectionSession lruConnSession = null;
        // A large starting value, so the first eligible session always replaces it.
        int lruActivityTime = 999999999;

        // Loop through all connections to find the one with the least amount of time left
        // on its activity timer.
        Iterator it = ConnectionManager.getConnectionsIterator();
        while (it.hasNext()) {
            Connection conn = (Connection) it.next();

            // Only disconnect connections which have exactly one user using it, and for which the
            // connections lock counter is zero.  This prevents a accidental disconnect
            // of a connection which may be shared by more than one user or locked down.

            if (conn.getUserCount() == 1 && conn.getLockCount() == 0) {
                // Only a session belonging to this same user is considered, so one user's connect
                // never drops another user's sole session.
                ConnectionSession session = user == null ? null : (ConnectionSession) conn.userMap.get(user);
                if (session != null && session.getActivityTimeRemaining() < lruActivityTime) {
                    lruActivityTime = session.getActivityTimeRemaining();
                    lruConnSession = session;
                }
            }
        }

        // When no single-user, unlocked session of this user exists, no resources can be freed and
        // the connect attempt stops with OutOfConnectionResources.
        if (lruConnSession != null) {
            lruConnSession.getConnection().disconnect(lruConnSession, false);
        } else {
            throw new OutOfConnectionResources();
        }
    }

    /**
     * Audits only for connections that are not monitored; monitored connections write nothing
     * here.
     */
    protected void auditMe(UserSession user, String msg) {
        Operator me = null;
        if (user != null)
            me = user.getOperator();
        //Log Comment to audit trail only for dial-out services that we start and stop - Arcnet, IP, and the Internal Modem will all be true network connections which always exist
        if (!isMonitored()) {
            // Get the network node that is using this serial port
            CoreNode location = null;
            CoreDataSession session = null;


            try {
                session = CoreDataSession.open();
                List points = findMyConnectionPoints(session);

                // if a connection point is referencing this connection, then set the network node
                // from its parent of the connection point
                if (points.size() > 0) {
                    // The network node, which is the parent of the first referencing connection
                    // point, becomes the audit location.
                    location = (CoreNode) points.get(0);
                    location = location.getParent();
                } else {
                    // This is just a warning in case someone else has any thoughts about this.  
                    // In the release version this warning should be removed before its put on a disk.
                    CJProduct.logFault("*** FIX ME ***: Audit information not available, need to override auditMe to provide the information. ");
                }
                AuditLog.logComment(me, location, msg, "");
            } catch (CoreDatabaseException e) { // Some sort of very bad problem, orphaned object?
                // On a database error the comment is still logged, with no location.
                AuditLog.logComment(me, null, msg, ""); // better than nothing
            } finally {
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * A session counts as active only while it is the exact object mapped to its user; a removed
     * or replaced session returns false.
     */
    boolean isActive(ConnectionSession cs) {
        return userMap.get(cs.getUser()) == cs;
    }
}
