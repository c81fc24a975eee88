/*
 * Keeps a static registry of live Connection objects, keyed by the reference names of the nodes
 * under /trees/config/connections, and manages their lifecycle for the whole process. initialize
 * builds the registry, starts each connection and launches a background thread that calls
 * checkTimers every ten seconds on connections placed on the check-timer list. shutdown tears all
 * of this down and must follow initialize. Lookups rescan the configuration tree for nodes added
 * since, and the connect calls resolve a data node to its connection point and then to a
 * Connection. Registered listeners hear each addition and removal.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.ILogConsumer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ConnectionManager {
    private static final CJTrace trace = new CJTrace(ConnectionManager.class);

    /**
     * Product property that, when true (the default when unset), keeps the comm error log files
     * closed and suppresses the console fallback for debug errors.
     */
    private static final String LIMITED_LOGS = "limited_logs";
    /**
     * Seconds between passes of the timeout thread; also used to work out how long it sleeps after
     * each pass.
     */
    private static final int TIMEOUT_CHECK_FREQUENCY = 10;

    private static TimeoutThread timeoutThread;

    /**
     * Reference name to Connection. It is null until initialize and again after shutdown, which is
     * what isInitialized tests, and it is wrapped as a synchronized map so single calls from
     * different threads don't collide.
     */
    private static Map connectionMap;
    /**
     * Connections whose checkTimers the timeout thread calls on each pass.
     */
    private static ListenerList<Connection> checkTimerList = new ListenerList<Connection>();
    private static ListenerList listeners = new ListenerList();

    /**
     * All configured connections are the children of this node, for initialize, the rescan and
     * findFirstConnectionOfType alike.
     */
    private static CoreNode getConnectionBase(CoreDataSession session) {
        return session.getExpectedNode("/trees/config/connections");
    }

    private ConnectionManager() {
    }

    public static void initialize() {
        connectionMap = Collections.synchronizedMap(new HashMap());

        ConnectionLogs logs = new ConnectionLogs();
        // With limited logs (the default) no files are opened, so debug errors for all three
        // protocols are dropped; otherwise each protocol gets its own file in the system
        // directory.
        if (CJProduct.getBooleanProperty(LIMITED_LOGS, true)) {
            logs.setupDebug(null, null, null);
        } else {
            logs.setupDebug(new File(Core.getSystemDirectory(), "BACnetComm_errors.log"),
                    new File(Core.getSystemDirectory(), "CMnetComm_errors.log"),
                    new File(Core.getSystemDirectory(), "CcnComm_errors.log"));
        }

            // Hands the log consumer to the comm layer ahead of creating any connection; shutdown
            // closes the comm environment as its last step.
            CommEnvironment.init(logs);

        CoreNode connections = getConnectionBase(CoreDataSession.getRootSession()); 

        for (Object connection1 : connections.getChildren()) {
            CoreNode connNode = (CoreNode) connection1;

            // Each node is handled on its own: a failure in creating, registering or starting one
            // connection is logged and printed, and the loop moves on to the next node.
            try {
                Connection conn = Connection.createConnection(connNode);
                connectionMap.put(connNode.getReferenceName(), conn);
                fireConnectionAdded(conn);
                conn.start(true);
                if (!(conn instanceof NoConnectConnection))
                    System.out.println("    " + conn.getName() + ": " + conn.getParamDescription());
            } catch (Exception e) {
                String displayName = connNode.getAttribute(CoreNode.DISPLAY_NAME);
                String msg = displayName + " failed to start up.  Reason: " + e.getMessage();

                if (trace.on)
                    trace.error(msg, e);
                System.out.println("    WARNING: " + msg);
            }
        }

        // The constructor starts the thread itself, so timer checks begin as soon as initialize
        // returns.
        timeoutThread = new TimeoutThread();
    }

    public static boolean isInitialized() {
        return connectionMap != null;
    }

    /**
     * True only when the webserver.runmode property is design, in any letter case; a missing
     * property gives false.
     */
    public static boolean isInDesignMode() {
        return "design".equalsIgnoreCase(CJProduct.getProperty("webserver.runmode"));
    }

    /**
     * Disconnects every connection, waits up to 60 seconds for each to reach a disconnected state,
     * force-stops the stragglers, then stops the rest. Requires a prior initialize, since it reads
     * connectionMap and timeoutThread without checks.
     */
    public static void shutdown() {
        // Works on a copy of the values taken now, so later changes to the map don't affect the
        // loops below.
        List connList = new ArrayList(connectionMap.values());
        List stoppedConns = new ArrayList(connList.size());

        for (Object aConnList : connList) {
            Connection conn = (Connection) aConnList;

            if (conn.getState() == Connection.CONNECTING)
                conn.interruptConnect();

            conn.disconnect(null, true);
        }

        //  If we having something to do, give the connections some time to clean up
        CJSecondsTimer countdownTimer = new CJSecondsTimer(60);

        // Each pass moves connections that have reached a disconnected state into stoppedConns,
        // then blocks on the first one left until its state changes or the 500 wait ends, so the
        // loop doesn't spin. It ends when all are disconnected or the 60-second timer expires.
        while (!connList.isEmpty() && !countdownTimer.expired()) {
            for (Iterator it = connList.iterator(); it.hasNext(); ) {
                Connection conn = (Connection) it.next();
                Connection.State connState = conn.getState();

                if (Connection.isDisconnectedState(connState)) {
                    stoppedConns.add(conn);
                    it.remove();
                }
            }

            if (!connList.isEmpty()) {
                Connection conn = (Connection) connList.get(0);
                Connection.State connState = conn.getState();

                if (!Connection.isDisconnectedState(connState))
                    conn.waitForStateChange(connState, 500);
            }
        }

        // Whatever is still in connList did not disconnect in time and is stopped at once.
        for (Object aConnList : connList) {
            Connection conn = (Connection) aConnList;
            if (trace.general)
                trace.error("Connection " + conn.getName() + " did not disconnect in a timely fashion.  Shutting it down anyway.");
            conn.stop(0);
        }

        // Half-second pause before stopping the connections that disconnected cleanly; an
        // interrupt just ends the pause early.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }

        for (Object stoppedConn : stoppedConns) {
            Connection conn = (Connection) stoppedConn;
            conn.stop(0);
        }

        // stopThread interrupts the sleep and joins, so unless that join is itself interrupted, no
        // checkTimers call runs after this point.
        timeoutThread.stopThread();

        // From here isInitialized is false, so listeners notified below already see the manager as
        // shut down and getConnection returns null.
        connectionMap = null;

        ModemManager.shutdown();

        // Stragglers and cleanly stopped connections together make up every connection that was in
        // the map when shutdown began.
        for (Object aConnList : connList) fireConnectionRemoved((Connection) aConnList);
        for (Object stoppedConn : stoppedConns) fireConnectionRemoved((Connection) stoppedConn);

        CommEnvironment.close();
    }

    /**
     * Rescans the tree first so connections added to the database since the last scan are
     * included; before initialize, or after shutdown, it yields nothing.
     */
    public static Iterator getConnectionsIterator() {
        if (isInitialized()) {
            synchronizeWithDatabase();
            return connectionMap.values().iterator();
        } else
            return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Only adds: a node whose reference name is not yet a key gets a new Connection, created but
     * not started. Entries whose nodes have gone stay in the map. A node that fails to build is
     * logged and skipped.
     */
    private static void synchronizeWithDatabase() {
        CoreNode connections = getConnectionBase(CoreDataSession.getRootSession());

        for (Object connection : connections.getChildren()) {
            CoreNode connNode = (CoreNode) connection;

            if (!connectionMap.containsKey(connNode.getReferenceName())) {
                try {
                    addConnection(connNode);
                } catch (ConnectionException e) {
                    if (trace.general)
                        trace.error("Unexpected Error", e);
                }
            }
        }
    }

    /**
     * Resolves a connection point through the TARGET path of its ~connection child, using the last
     * path segment as the name; for example a target of /trees/config/connections/ip1 looks up
     * ip1. A missing child becomes a ConnectionException, while an unknown name returns null.
     */
    public static Connection getConnection(CoreNode connectionPoint) throws ConnectionException {
        try {
            CoreNode connectionNode = connectionPoint.getChild("~connection");
            String targetPath = connectionNode.getAttribute(CoreNode.TARGET);
            String refName = targetPath.substring(targetPath.lastIndexOf('/') + 1);
            return getConnection(refName);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + connectionPoint + ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * Same ~connection lookup, but returns the target node itself rather than the live Connection.
     */
    public static CoreNode getConnectionNode(CoreNode connectionPoint) throws ConnectionException {
        try {
            CoreNode connectionNode = connectionPoint.getChild("~connection");
            return connectionNode.getCoreNodeAttribute(CoreNode.TARGET);
        } catch (CoreNotFoundException e) {
            throw new ConnectionException("Connection point (" + connectionPoint + ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * Returns null before initialize, for a null name, or when nothing matches even after a
     * rescan. The name is lowercased for lookup, so a match needs the stored reference name to be
     * in lower case.
     */
    public static Connection getConnection(String connectionName) {
        if (!isInitialized() || (connectionName == null))
            return null;

        Connection conn = (Connection) connectionMap.get(connectionName.toLowerCase());

        //  Not known yet: rescan the database for newly added connections before giving up.
        if (conn == null) {
            synchronizeWithDatabase();

            conn = (Connection) connectionMap.get(connectionName.toLowerCase());
        }

        return conn;
    }

    /**
     * Initializes the manager on first use, then builds a Connection for the node and registers it
     * without starting it; an existing entry with the same reference name is replaced, and
     * listeners are told either way.
     */
    public static void addConnection(CoreNode connNode) throws ConnectionException {
        if (!isInitialized())
            initialize();

        Connection conn = Connection.createConnection(connNode);
        connectionMap.put(connNode.getReferenceName(), conn);
        fireConnectionAdded(conn);
    }

    /**
     * Does nothing for an unknown name. A removable connection has its connection points moved to
     * the No-Connect connection first, then leaves the map and listeners are told; otherwise
     * ConnectionInUseException is thrown and the map is unchanged.
     */
    public static void removeConnection(String connectionName) throws ConnectionException {
        if (!isInitialized())
            initialize();

        Connection conn = getConnection(connectionName);
        if (conn == null)
            return;

        if (conn.isRemovable()) {
            fixUpNetworks(conn);

            connectionMap.remove(connectionName.toLowerCase());
            fireConnectionRemoved(conn);
        } else
            throw new ConnectionInUseException("Cannot delete " + conn.getName() + " because it is in use.");
    }

    /**
     * Opens a data session as the user only to find the device node, and closes it once connectTo
     * returns or throws; database failures become ConnectionException.
     */
    public static ConnectionSession connectToDevice(String deviceId, UserSession user) throws ConnectionException {
        if (user == null)
            throw new ConnectionException("Cannot connectToDevice - user is null");
        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(user);
            CoreNode device = DeviceAndObjectCache.findDeviceNode(session, deviceId);
            return connectTo(device);
        } catch (CoreDatabaseException e) {
            throw new ConnectionException(e.getMessage());
        }
        finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Looks up the user's existing session on the node's connection without connecting; the user
     * comes from the node's data session.
     */
    public static ConnectionSession getConnectionSession(CoreNode node) throws ConnectionException {
        try {
            CoreNetwork connPoint = node.findMyConnectionPoint();
            Connection connection = getConnection(connPoint);

            if (connection == null)
                throw new ConnectionException("Connection is invalid.  Make sure " + connPoint +
                        " has a valid connection specified and that connection did not have" +
                        " errors when initializing.");

            return connection.findSession(node.getSession().getUserSession());
        } catch (CoreNotFoundException ex) {
            throw new ConnectionException("Connection point could not be found for " + node);
        }
    }

    public static ConnectionSession connectTo(CoreNode node) throws ConnectionException {
        return connectTo(node, node.getSession().getUserSession());
    }

    /**
     * Connects the user through the connection serving the node's connection point. A time sync of
     * that connection point runs only when this call found the connection in NOT_CONNECTED and the
     * connection says it needs one on connect, so calls that find it in any other state trigger
     * none.
     */
    public static ConnectionSession connectTo(CoreNode node, UserSession user) throws ConnectionException {
        if (user == null)
            throw new ConnectionException("Cannot connectTo - user is null");
        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");

        try {
            CoreNetwork connPoint = node.findMyConnectionPoint();
            Connection connection = getConnection(connPoint);
            if (connection == null)
                throw new ConnectionException("Connection is invalid.  Make sure " + connPoint +
                        " has a valid connection specified and that connection did not have" +
                        " errors when initializing.");

            boolean wasNotConnected = connection.getState() == Connection.NOT_CONNECTED;

            ConnectionSession connectionSession = connection.connect(user);

            if (wasNotConnected)
                if(connection.needsTimeSyncOnConnect())
                    TimeSyncService.timeSyncConnectionPoint(connPoint);

            return connectionSession;
        } catch (CoreNotFoundException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Connects by connection name; unlike the node-based form, this path never runs a time sync.
     */
    public static ConnectionSession connectTo(String connectionName, UserSession user) throws ConnectionException {
        if (user == null)
            throw new ConnectionException("Cannot connectTo - user is null");
        if (!isInitialized())
            throw new ConnectionException("ConnectionManager has not been initialized");

        Connection connection = getConnection(connectionName);
        if (connection == null)
            throw new ConnectionException("Cannot connectTo - " + connectionName + " is not a valid connection");

        return connection.connect(user);
    }

    /**
     * Ends the user's session on every registered connection that has one; a no-op before
     * initialize.
     */
    public static void disconnectUser(UserSession user) {
        if (!isInitialized())
            return;

        for (Iterator it = connectionMap.values().iterator(); it.hasNext(); ) {
            Connection connection = (Connection) it.next();
            ConnectionSession connSession = connection.findSession(user);
            if (connSession != null)
                connSession.disconnect();
        }
    }

    /**
     * addIfNew keeps a connection from being listed, and so checked, twice in one pass.
     */
    public static void addToCheckTimerList(Connection c) {
        checkTimerList.addIfNew(c);
    }

    static void removeFromCheckTimerList(Connection c) {
        checkTimerList.remove(c);
    }

    /**
     * Resolves connections/noconnect relative to the $cfg node and returns its path; a failed
     * evaluation surfaces as CoreExpressionException.
     */
    public static String getNoConnectPath(CoreDataSession session) throws CoreExpressionException {
        CoreNode noConnectConnNode = session.getExpectedNode("$cfg").evalToNode("connections/noconnect");
        return noConnectConnNode.getPath();
    }

    /**
     * Points each connection point's TARGET at the given path. A node that rejects the value is
     * logged and skipped, and the rest are still changed. The log text names No-Connect whatever
     * path is passed.
     */
    public static void changeConnectionPointsTo(List connPoints, String connectionPath) {
        for (Object connPoint : connPoints) {
            CoreNode networkConnNode = (CoreNode) connPoint;

            try {
                networkConnNode.setAttribute(CoreNode.TARGET, connectionPath);

                if (trace.detail)
                    trace.info("Changed " + networkConnNode + " to point to No-Connect connection");
            } catch (CJDataValueException e) {
                if (trace.general)
                    trace.error("Cannot set TARGET for " + networkConnNode, e);
            }
        }
    }

    /**
     * Repoints every connection point of conn at the No-Connect connection within one writable
     * session. Errors are only logged, so removeConnection carries on either way. The finally
     * block commits whenever a session was opened, including after the No-Connect lookup fails.
     */
    private static void fixUpNetworks(Connection conn) {
        CoreDataSession session = null;

        try {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            List connPoints = conn.findMyConnectionPoints(session);

            String noConnectNodePath = ConnectionManager.getNoConnectPath(session);

            ConnectionManager.changeConnectionPointsTo(connPoints, noConnectNodePath);
        }
        catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("Cannot create a CoreDataSession :", e);
            return;
        }
        catch (CoreExpressionException ex) {
            // Shouldn't get here unless the user deleted the No-Connect connection
            if (trace.general)
                trace.error("Cannot locate the no-connect connection :", ex);
            return;
        }
        finally {
            if (session != null) {
                session.commit();
                session.close();
            }
        }

    }

    /**
     * Background loop that calls checkTimers on each listed connection, aiming for one pass every
     * TIMEOUT_CHECK_FREQUENCY seconds.
     */
    private static final class TimeoutThread extends Thread {
        /**
         * volatile so the write in stopThread is seen by the run loop on its own thread.
         */
        private volatile boolean running = true;

        private TimeoutThread() {
            super("Connection Timeout Thread");
            start();
        }

        public void run() {
            CJSecondsTimer elapsedTimer = new CJSecondsTimer();

            while (running) {
                elapsedTimer.clear();

                // Check each connection timer
                for (Connection connection : checkTimerList)
                    connection.checkTimers();

                // Delay until next time
                long elapsed = elapsedTimer.elapsed();

                // Sleeps for the rest of the period: a pass that took 3 seconds sleeps (10 - 3) *
                // 1000 = 7000 ms, while a pass of 10 seconds or more starts the next one at once.
                // An interrupt cuts the sleep short and the loop rechecks running.
                if (elapsed < TIMEOUT_CHECK_FREQUENCY) {
                    try {
                        sleep((TIMEOUT_CHECK_FREQUENCY - elapsed) * 1000);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
            }
        }

        /**
         * Clears the flag, interrupts any sleep in progress and waits for run to finish, all on
         * the calling thread.
         */
        private void stopThread() {
            running = false;
            interrupt();

            try {
                join();
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
    }

    /**
     * Scans the configuration nodes, not the live map, and returns the first whose type is the
     * given constant, or null. Comparison is by identity, which relies on ConnectionType instances
     * being shared constants.
     */
    public static CoreNode findFirstConnectionOfType(ConnectionType type, CoreDataSession session) throws CJException {
        CoreNode connections = getConnectionBase(session);

        for (Object connection1 : connections.getChildren()) {
            CoreNode connNode = (CoreNode) connection1;
            if (type == Connection.getConnectionType(connNode))
                return connNode;
        }

        return null;
    }

    /**
     * Goes through getConnectionsIterator, so the database is rescanned first; returns the first
     * registered connection that is an instance of type and currently CONNECTED, or null.
     */
    public static Connection getFirstConnectedConnectionOfType(Class type, CoreDataSession session) throws CJException {

        for (Iterator it = getConnectionsIterator(); it.hasNext(); ) {
            Connection connection = (Connection) it.next();
            if (type.isInstance(connection) && connection.getState() == Connection.CONNECTED) {
                return connection;
            }
        }

        return null;
    }

    /**
     * A listener that throws stops the remaining listeners from hearing this event and passes the
     * exception to the caller; in initialize that counts as that node failing.
     */
    private static void fireConnectionAdded(Connection conn) {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            Listener l = (Listener) list[i];
            l.connectionAdded(conn);
        }
    }

    private static void fireConnectionRemoved(Connection conn) {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++) {
            Listener l = (Listener) list[i];
            l.connectionRemoved(conn);
        }
    }

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    public static interface Listener {
        void connectionAdded(Connection conn);

        void connectionRemoved(Connection conn);
    }

    /**
     * Comm-layer log consumer: errors and info go to ErrorManager, per-protocol debug errors go to
     * their file when one is open, and fatal errors go to Core.
     */
    private static class ConnectionLogs implements ILogConsumer {
        private PrintWriter BACnetErrorWriter = null;
        private PrintWriter CMnetErrorWriter = null;
        private PrintWriter CcnErrorWriter = null;

        /**
         * A null file leaves that protocol's writer null, and so does a file that can't be opened,
         * since openDebugFile then returns null.
         */
        public void setupDebug(File bacnet_log, File cmnet_log, File ccn_log) {
            if (bacnet_log != null)
                BACnetErrorWriter = openDebugFile(bacnet_log);
            if (cmnet_log != null)
                CMnetErrorWriter = openDebugFile(cmnet_log);
            if (ccn_log != null)
                CcnErrorWriter = openDebugFile(ccn_log);
        }

        public void logError(int num, String msg) {
            ErrorManager.logError(num, msg);
        }

        public void logInfo(int num, String msg) {
            ErrorManager.logInfo(num, msg);
        }

        /**
         * Without a writer, the message and any stack trace go to standard output only when
         * limited logs are off; with them on, the message is dropped. The CMnet and Ccn methods
         * below route the same way.
         */
        public void writeBACnetDebugError(String msg, Throwable t) {
            if (BACnetErrorWriter != null)
                writeDebugError(BACnetErrorWriter, msg, t);
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true)) {
                String error = "";

                if (t != null)
                    error = " : " + CJIO.traceToString(t);
                System.out.println("BACnet Debug: " + msg + error);
            }
        }

        public void writeCMnetDebugError(String msg, Throwable t) {
            if (CMnetErrorWriter != null)
                writeDebugError(CMnetErrorWriter, msg, t);
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true)) {
                String error = "";

                if (t != null)
                    error = " : " + CJIO.traceToString(t);
                System.out.println("CMnet Debug: " + msg + error);
            }
        }

        public void writeCcnDebugError(String msg, Throwable t) {
            if (CcnErrorWriter != null)
                writeDebugError(CcnErrorWriter, msg, t);
            else if (!CJProduct.getBooleanProperty(LIMITED_LOGS, true)) {
                String error = "";

                if (t != null)
                    error = " : " + CJIO.traceToString(t);
                System.out.println("Ccn Debug: " + msg + error);
            }
        }

        private PrintWriter openDebugFile(File errorFile) {
            PrintWriter errorWriter;

            try {
                if (trace.general)
                    trace.info("Creating error file: " + errorFile.getCanonicalPath());

                // FileWriter truncates any existing file, so each start begins a fresh log;
                // autoflush is on, so each println reaches the file.
                errorWriter = new PrintWriter(new BufferedWriter(new FileWriter(errorFile)), true);
                errorWriter.println("Created on: " + new Date());
            } catch (IOException e) {
                if (trace.general)
                    trace.error("Cannot write to error file.", e);
                return null;
            }

            return errorWriter;
        }

        /**
         * Message and stack trace form one entry; the closing println ends the line and, with
         * autoflush, flushes it.
         */
        private void writeDebugError(PrintWriter errorWriter, String msg, Throwable t) {
            errorWriter.print(new Date() + ": " + msg);
            if (t != null)
                t.printStackTrace(errorWriter);
            errorWriter.println();
        }

        public void fatalError(String msg) {
            Core.fatalError(msg);
        }

        /**
         * Closes only the writers that were opened.
         */
        public void closeFiles() {
            if (BACnetErrorWriter != null)
                BACnetErrorWriter.close();
            if (CMnetErrorWriter != null)
                CMnetErrorWriter.close();
            if (CcnErrorWriter != null)
                CcnErrorWriter.close();
        }
    }
}
