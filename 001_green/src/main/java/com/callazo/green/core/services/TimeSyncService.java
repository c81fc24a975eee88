/*
 * Sends time synchronization requests to field devices, either from a daily timed event or on
 * demand for a chosen node. The work flows down the network tree: execTimeSync walks the sites
 * under $net, timeSyncSite walks their networks, and timeSyncNetwork checks each connection.
 * timeSyncConnectionPoint then reads the site's timezone and DST flag, and timeSyncDevice queues a
 * BACnet or CMnet request on the connection's client service. The per-site enable flag is checked
 * at site and connection-point level unless force is set, and both execTimeSync overloads record
 * their steps in an audit log. start, stop and TimeSyncTimeChangeHandler all act on the one shared
 * event.
 */
package com.callazo.green.core.services;

import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.handler.PostWriteHandler;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TimeSyncService {
    private static final CJTrace trace = new CJTrace(TimeSyncService.class);

    /**
     * A fixed session whose operator is recorded in the audit log for scheduled runs.
     */
    private static ServiceUserSession serviceUserSession = new ServiceUserSession("TimeSync");

    private static TimedEvent event = new TimedEvent() {
        @Override
        public void run() {
            if (trace.general) trace.info("Requesting TimeSync.. current time is: " + new Date(CJIO.currentTimeMillis()));
            // Scheduled runs never force, so sites whose enable_timesync is false are skipped.
            execTimeSync(serviceUserSession, false);
            rescheduleInDays(1);
        }

        @Override
        public String getName() {
            return "TimeSync Devices";
        }
    };

    /**
     * Carries a message meant for the caller of the on-demand execTimeSync, including the text of
     * a wrapped CJServiceException.
     */
    public static class TimeSyncException extends CJException {
        public TimeSyncException(String msg) {
            super(msg);
        }
    }

    public static class TimeSyncTimeChangeHandler implements PostWriteHandler {
        public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
            // Only writes registered under the key timesync_time_change are handled; any other key
            // returns before the event is touched.
            if (!handlerKey.equalsIgnoreCase("timesync_time_change"))
                return;

            if (trace.general) trace.info("Restarting TimeSync service");

            // The pending run is cancelled on every handled write, so a path below that schedules
            // nothing leaves the event idle.
            event.unschedule();
            String nodePath = node.getFullPath();
            if (nodePath.equals("/trees/config/system/timesync/autotimesyncenable")) {
                try {
                    boolean autoEnabled = CoreDataSession.getBooleanAttribute(nodePath, CoreNode.VALUE, false);
                    if (!autoEnabled) {
                        CoreTimeNode timeNode = (CoreTimeNode) node.getParent().getChild("timesynctime");
                        rescheduleTimeSync(timeNode);
                    }
                } catch (CoreDatabaseException e) {
                    if (trace.general) trace.error("Unable to find the time sync auto delete node: /trees/config/system/timesync/autotimesyncenable");
                }
            } else {
                // Any other node written under this key is taken to be the time node itself; the
                // cast throws ClassCastException if it is not a CoreTimeNode.
                CoreTimeNode timeNode = (CoreTimeNode) node;
                rescheduleTimeSync(timeNode);
            }
        }

        private void rescheduleTimeSync(CoreTimeNode timeNode) {
            // A null time from the helper, caused by an unreadable stored value, leaves the event
            // unscheduled.
            Date timeSyncTime = getNextTimeSyncTimeHelper(timeNode);
            if (timeSyncTime != null) event.schedule(timeSyncTime);
        }
    }

    /**
     * Schedules only when a next time could be computed and the global auto flag is true. Unlike
     * the write handler, it does not unschedule first.
     */
    public static void start() {
        Date timeSyncTime = getNextTimeSyncTime();
        if (timeSyncTime != null && isTimeSyncEnabled()) {
            event.schedule(timeSyncTime);
        }
    }

    public static void stop() {
        event.unschedule();
    }

    /**
     * Syncs every node of type 105 under $net inside one audit-log transaction. A database failure
     * is logged and reported rather than thrown, so the timed event still reschedules itself. The
     * session and the audit log are both closed in finally.
     */
    public static void execTimeSync(UserSession uSession, boolean force) {

        CoreDataSession session = null;
        AuditLog auditLog = null;
        try {
            session = CoreDataSession.open(uSession);
            auditLog = AuditLog.beginTransaction(uSession.getOperator(), null, "Executing Time Sync", "");

            List sites = session.getExpectedNode("$net").getChildrenByType((short) 105);
            for (Iterator it = sites.iterator(); it.hasNext(); ) {
                CoreNode site = (CoreNode) it.next();
                timeSyncSite(auditLog, site, force);
            }
        } catch (CoreDatabaseException ex) {
            String msg = "Could not get a core data session.  Error: " + ex.toString();
            if (trace.general) trace.error(msg, ex);
            ErrorManager.logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg);
        } finally {
            if (session != null) session.close();
            if (auditLog != null) auditLog.close();
        }

    }

    /**
     * The discovered check comes first, so force does not bypass it. The enable flag is checked
     * again inside timeSyncConnectionPoint for each network in category 32768.
     */
    private static void timeSyncSite(AuditLog auditLog, CoreNode site, boolean force) {
        // Ignore discovered sites
        if (site.isDiscovered()) return;

        // First check if timesync is enabled for this site
        if (!isTimeSyncEnabledForSite(site) && !force) {
            auditLog.addDetail("skipping site " + site + " (time sync disabled)");
            return;
        }

        auditLog.addDetail("timesync site " + (force ? "(force) " : "") + site);
        if (trace.general) trace.info("Doing timesync for site :" + site);
        // Now get the subnets in this site
        List networks = site.getChildrenByCategory(32768);
        for (Iterator it2 = networks.iterator(); it2.hasNext(); ) {
            CoreNode network = (CoreNode) it2.next();
            timeSyncNetwork(network, force);
        }
    }

    private static void timeSyncNetwork(CoreNode network, boolean force) {
        // check to ensure that this network is connected. Ignore if not.
        if (isConnected(network)) {
            // Only connected networks are synced; isConnected returns false on an exception, so an
            // unreadable connection is skipped just like a stopped one.
            timeSyncConnectionPoint(network, force);
        } else {
            if (trace.detail)
                trace.info("Ignoring timesync request for connection point :" + network + " because not currently connected.");
        }
    }

    /**
     * Overload without force, so a connection point whose site has enable_timesync false does
     * nothing.
     */
    public static void timeSyncConnectionPoint(CoreNode connectionPoint) {
        timeSyncConnectionPoint(connectionPoint, false);
    }

    /**
     * Any CJException raised while handling the devices stops the remaining devices of this
     * connection point. It is traced and reported to ErrorManager instead of being thrown.
     */
    public static void timeSyncConnectionPoint(CoreNode connectionPoint, boolean force) {
        try {
            // First locate the site of this connection point (network)
            CoreNode mySite = connectionPoint.findMySite();
            // Now we can get the timezone and dst info
            if (isTimeSyncEnabledForSite(mySite) || force) {
                // timezone is null when the site has no timezone child or value, and it is passed
                // on unchanged.
                TimeZone timezone = getTimeZoneForSite(mySite);
                boolean useDST = getUseDSTForSite(mySite);
                // For this connectionpoint (network), query the devices
                List devices = connectionPoint.getChildrenByCategory(4096);
                for (Iterator it = devices.iterator(); it.hasNext(); ) {
                    CoreNode deviceNode = (CoreNode) it.next();
                    timeSyncDevice(deviceNode, timezone, useDST);
                }
            }
        } catch (CJException e) {
            String msg = "Cannot execute time sync for " + connectionPoint + " :" + e.getMessage();
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.GENERAL_SERVICE_ERROR, msg);
        }
    }

    private static void timeSyncDevice(CoreNode device, TimeZone timezone, boolean useDST) throws CJServiceException {
        // A device in neither category is ignored without any trace. A device in both takes the
        // BACnet path only.
        if (device.isInCategory(256)) {
            timeSyncBACnetDevice(device, timezone, useDST);
        } else if (device.isInCategory(524288)) {
            timeSyncCMnetDevice(device, timezone, useDST);
        }

    }

    /**
     * Returns quietly when there is no client service or field writes are not allowed. Otherwise
     * it queues one request for the device id, plus one per network found beneath router node
     * types.
     */
    private static void timeSyncBACnetDevice(CoreNode deviceNode, TimeZone timezone, boolean useDST) throws CJServiceException {

        // get the client service for this device

        CJService bacnetClientService = null;
        try {
            // A missing connection point and a failed connection both leave the service null;
            // getClientService logs only the second case.
            bacnetClientService = getClientService(deviceNode.findMyConnectionPoint());
        } catch (CoreNotFoundException e) {
            // ignore
        }
        if (bacnetClientService == null) {
            if (trace.general)
                trace.info("BACnetClient service is not running. Ignoring TimeSync request for :" + deviceNode);
            return;
        }

        // canWriteToField throws CJServiceException when the node cannot be found, which ends the
        // work for the whole connection point.
        if (!canWriteToField(deviceNode)) {
            return;
        }

        BACnetTimeSyncContainer container;
        CoreBACnetHWDevice device = (CoreBACnetHWDevice) deviceNode;

        if (trace.detail) trace.info("Requesting time sync for deviceNode \"" + deviceNode);

        container = new BACnetTimeSyncContainer(device.getDeviceId(false), timezone, useDST);
        addBACnetTimeSyncRequest(bacnetClientService, container);

        // Router device types also get a time sync for each network found beneath them
        if ((deviceNode.getNodeType() == 233) || (deviceNode.getNodeType() == 237)) {
            List networks = new ArrayList();
            TreeWalker networkWalker = new NetworkFinder(networks);
            try {
                // The walker fills networks before any network request is queued. On a walker
                // failure the device's own request has already been queued and is not withdrawn;
                // the failure is logged as a fault and rethrown.
                networkWalker.start(device);
                for (Iterator it2 = networks.iterator(); it2.hasNext(); ) {
                    CoreNode networkNode = (CoreNode) it2.next();
                    int networkNumber = networkNode.getIntAttribute(CoreNode.NETWORK_NUMBER);
                    if (trace.detail)
                        trace.info("Requesting time sync for network \"" + networkNode + "\", network number :" + networkNumber);
                    // Network-level requests pass the network number with a null second argument
                    // where device requests pass a device id.
                    container = new BACnetTimeSyncContainer(networkNumber, null, timezone, useDST);
                    addBACnetTimeSyncRequest(bacnetClientService, container);
                }
            } catch (TreeWalkerException e) {
                String msg = "Error when searching for networks under " + device.getFullPath();
                CJProduct.logFault(msg, e);
                throw new CJServiceException(msg);
            }
        }
    }

    /**
     * Collects every child of type 202 found under the start node. For each one, walkChildrenList
     * is given that network's children of the router types, so the search continues through
     * routers chained behind networks. Results are appended to the caller's list, which is shared
     * by reference.
     */
    private static class NetworkFinder extends TreeWalker {
        List networks;
        /**
         * The same two router node types that timeSyncBACnetDevice tests before starting the walk.
         */
        short routerTypes[] = {233, 237};

        NetworkFinder(List results) {
            this.networks = results;
        }

        protected void process(CoreNode node) throws Exception {
            List localNetworks = node.getChildrenByType((short) 202);
            networks.addAll(localNetworks);
            for (Iterator it = localNetworks.iterator(); it.hasNext(); ) {
                CoreNode networkNode = (CoreNode) it.next();
                walkChildrenList(networkNode.getChildrenByType(routerTypes));
            }
        }
    }

    private static void addBACnetTimeSyncRequest(CJService bacnetClientService, BACnetTimeSyncContainer container) throws CJServiceException {
        // Passed to putAsyncServiceRequest at normal priority with a null last argument; no result
        // is read back here.
        bacnetClientService.putAsyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, CJServiceRequest.PRIORITY_NORMAL, container, null));
    }

    private static void timeSyncCMnetDevice(CoreNode device, TimeZone timezone, boolean useDST) throws CJServiceException {
        // get the client service for this device

        CJService cmnetClientService = null;
        try {
            cmnetClientService = getClientService(device.findMyConnectionPoint());
        } catch (CoreNotFoundException e) {
            // ignore
        }
        if (cmnetClientService == null) {
            if (trace.general)
                trace.info("CMnetClient service is not running. Ignoring TimeSync request for :" + device);
            return;
        }

        // A getSGMP failure is traced but does not stop the request; addressInfo then holds
        // whatever values it had when constructed.
        CmnetAddressInfo addressInfo = new CmnetAddressInfo();
        try {
            device.getSGMP(addressInfo);
        } catch (CoreNotFoundException e) {
            if (trace.general) trace.error("Unable to determine site/gateway for device " + device.getFullPath(), e);
        }

        if (!canWriteToField(device)) {
            return;
        }

        CMnetTimeContainer container;

        if (trace.detail) trace.info("Requesting time sync for CMnet Gateway \"" + addressInfo.gateway);

        container = new CMnetTimeContainer(addressInfo.site, addressInfo.gateway, timezone, useDST);
        addCMnetTimeSyncRequest(cmnetClientService, container);
    }

    private static void addCMnetTimeSyncRequest(CJService cmnetClientService, CMnetTimeContainer container) throws CJServiceException {
        cmnetClientService.putAsyncServiceRequest(new CMnetServiceRequest(CMnetServiceRequest.TYPE_SET_TIME, CJServiceRequest.PRIORITY_NORMAL, container, null));
    }


    /**
     * Looks up the connection for the network's connection point. A null connection or any state
     * other than CONNECTED counts as disconnected, and a CJException is traced and yields false.
     */
    private static boolean isConnected(CoreNode network) {
        try {
            CoreNode connPoint = network.findMyConnectionPoint();
            Connection connection = ConnectionManager.getConnection(connPoint);
            return (connection != null && connection.getState() == Connection.CONNECTED);
        } catch (CJException e) {
            if (trace.general) trace.error("Exception when determining if connection is connected.", e);
            return false;
        }
    }

    /**
     * Called with a connection point, not necessarily a network node. When connectTo fails, it
     * logs, reports to ErrorManager and returns null, which the device methods treat as a client
     * service that is not running.
     */
    private static CJService getClientService(CoreNode network) {
        CJService clientService = null;
        try {
            ConnectionSession conSession = ConnectionManager.connectTo(network);
            Connection conn = conSession.getConnection();
            clientService = conn.getClientService();
        } catch (ConnectionException e) {
            String msg = "Exception getting the client service for network " + network + " :" + e.getMessage();
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.GENERAL_SERVICE_ERROR, msg);
        }
        return clientService;
    }

    private static boolean isTimeSyncEnabledForSite(CoreNode site) {
        try {
            // Reads the site's enable_timesync boolean child; any CJException is traced before the
            // fallback below.
            CoreBooleanNode node = (CoreBooleanNode) site.getChild("enable_timesync");
            return node.getValue();
        } catch (CJException e) {
            if (trace.general) trace.error("Cannot determine if time sync is enabled for site :" + site, e);
            // sites without this attribute are treated as enabled
            return true;
        }
    }


    /**
     * Traces the answer every time. A missing node becomes a CJServiceException, which the BACnet
     * and CMnet paths pass up to their caller.
     */
    private static boolean canWriteToField(CoreNode fieldNode) throws CJServiceException {
        try {
            final boolean result = fieldNode.canWriteToField();
            if (trace.general) trace.info("Can write to field for " + fieldNode + " ? " + result);
            return result;
        } catch (CoreNotFoundException e) {
            String msg = "Unable to find node " + fieldNode.getFullPath() + " while checking if field writes allowed.";
            if (trace.general) trace.error(msg, e);
            throw new CJServiceException(msg + e);
        }
    }

    /**
     * Returns null when the site has no timezone value or no timezone child. An unrecognised id is
     * not rejected here, because TimeZone.getTimeZone returns GMT for ids it does not know.
     */
    public static TimeZone getTimeZoneForSite(CoreNode site) {
        TimeZone timezone = null;
        try {
            String tz = site.getChild("timezone").getValueString();
            if (tz != null) {
                timezone = TimeZone.getTimeZone(tz);
            }
        } catch (CoreNotFoundException e) {
            // ignore
        }
        return timezone;
    }

    public static boolean getUseDSTForSite(CoreNode site) {
        // Defaults to true, so a site whose timezone/usesdaylightsavings path cannot be evaluated
        // is treated as using DST.
        boolean useDST = true;
        try {
            useDST = site.evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreExpressionException e) {
            // ignore
        }
        return useDST;
    }


    private static boolean isTimeSyncEnabled() {
        // A read failure is traced, reported and yields false, so start then schedules nothing.
        boolean isEnabled = false;
        try {
            isEnabled = CoreDataSession.getBooleanAttribute("/trees/config/system/timesync/autotimesyncenable", CoreNode.VALUE, false);
        } catch (CoreDatabaseException e) {
            String msg = "Cannot get autotimesyncenable node. Ignoring time-sync request.";
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
        }
        return isEnabled;
    }

    /**
     * Opens a short-lived session only to read the configured time node. It returns null on
     * database or expression errors, and the session is closed in finally whenever it was opened.
     */
    private static Date getNextTimeSyncTime() {

        CoreDataSession tmpSession = null;
        String exp = "/trees/config/system/timesync/timesynctime";
        try {
            tmpSession = CoreDataSession.open();

            final CoreTimeNode timeNode = (CoreTimeNode) tmpSession.getRoot().evalToNode(exp);

            return (getNextTimeSyncTimeHelper(timeNode));
        } catch (CoreDatabaseException e) {
            String msg = "Cannot create CoreDataSession. Ignoring time-sync request.";
            if (trace.general) trace.error(msg, e);
            // The error goes through the session when one is open, otherwise through ErrorManager,
            // since the failure may lie in open itself.
            if (tmpSession != null) tmpSession.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            else ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
            return null;
        } catch (CoreExpressionException e) {
            String msg = "Cannot evaluate \"" + exp + "\". Ignoring time-sync request.";
            if (trace.general) trace.error(msg, e);
            tmpSession.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            return null;
        } finally {
            if (tmpSession != null) tmpSession.close();
        }
    }

    /**
     * Shared by start and the write handler. Example: at 09:30 with a stored 03:00, if
     * getTimeRelativeToNow returns today 03:00, that is past, so 86,400,000 ms are added to give
     * 03:00 tomorrow; a stored 18:00 stays as returned.
     */
    private static Date getNextTimeSyncTimeHelper(CoreTimeNode timeNode) {
        // If today's time sync time has already passed, use the same time tomorrow
        Date timeSyncTime = null;
        try {
            timeSyncTime = timeNode.getValue().getTimeRelativeToNow();
        } catch (CJDataValueException e) {
            String msg = "Cannot find next time-sync time. Ignoring time-sync request.";
            if (trace.general) trace.error(msg, e);
            timeNode.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            return null;
        }
        if (timeSyncTime.getTime() < CJIO.currentTimeMillis()) timeSyncTime.setTime(timeSyncTime.getTime() + (24 * 60 * 60 * 1000));

        if (trace.general) trace.info("Next time sync time :" + timeSyncTime);
        return timeSyncTime;
    }

    /**
     * On-demand entry for a chosen node. It checks that the node is in the network tree and that
     * field communications are initialized, sends tree roots to the full run, then dispatches on
     * the node's kind. Unlike the scheduled path, failures reach the caller as TimeSyncException
     * or CoreNotFoundException.
     */
    public static void execTimeSync(UserSession uSession, CoreNode currentNode, boolean force) throws TimeSyncException, CoreNotFoundException {
        if (currentNode.getTreeType() != TreeType.NET)
            throw new TimeSyncException("Timesync can be done only from the network tree and from a device or above.  An equipment is on the geographic tree.");

        if (!ConnectionManager.isInitialized())
            throw new TimeSyncException("Cannot timesync \"" + currentNode.getDisplayPath() + "\". Field communications have been disabled.");

        // A tree root goes through the full run, which skips each disabled site instead of
        // throwing as the site check below does.
        if (TreeType.isTreeRoot(currentNode)) {
            execTimeSync(uSession, force);
            return;
        }

        CoreNode site = currentNode.findMySite();
        // Checked before the audit log opens, so a disabled site without force leaves no log
        // entry.
        if (!isTimeSyncEnabledForSite(site) && !force) throw new TimeSyncException("Timesync is disabled for " + site.getFullPath());

        AuditLog auditLog = AuditLog.beginTransaction(uSession.getOperator(), null, "Executing Time Sync", "");

        try {
            // Type 105 is the type that execTimeSync collects under $net, so the node is handled
            // as a site. Network and device nodes first need a live connection through
            // assertConnected, which throws instead of skipping.
            if (currentNode.getNodeType() == 105) {
                timeSyncSite(auditLog, currentNode, force);
            } else if (currentNode.isInCategory(32768)) {
                auditLog.addDetail("timesync network " + (force ? "(force) " : "") + currentNode.getFullPath());
                assertConnected(currentNode);
                timeSyncNetwork(currentNode, force);
            } else if (currentNode.isInCategory(4096)) {
                auditLog.addDetail("timesync device " + (force ? "(force) " : "") + currentNode.getFullPath());
                assertConnected(currentNode);
                // A single device gets its site's timezone and DST flag directly; the enable flag
                // is not read again, because it was checked above.
                timeSyncDevice(currentNode, getTimeZoneForSite(site), getUseDSTForSite(site));
            } else {
                String msg = "Timesync can be executed only from a Site, Network, Router or a Device.";
                throw new TimeSyncException(msg);
            }
        } catch (CJServiceException e) {
            String msg = "Unable to time sync : " + e.getMessage();
            if (trace.general) trace.error(msg, e);
            throw new TimeSyncException(msg);
        } finally {
            if (auditLog != null) auditLog.close();
        }
    }

    /**
     * A ConnectionException becomes a CoreNotFoundException carrying its message. A null
     * connection or one not in CONNECTED state becomes a TimeSyncException naming the node.
     */
    private static void assertConnected(CoreNode currentNode) throws CoreNotFoundException, TimeSyncException {
        CoreNode connPoint = currentNode.findMyConnectionPoint();
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection(connPoint);
        } catch (ConnectionException e) {
            if (trace.general) trace.error("Exception getting connection for " + connPoint.getFullPath(), e);
            throw new CoreNotFoundException(e.getMessage());
        }

        if (conn == null || conn.getState() != Connection.CONNECTED) {
            throw new TimeSyncException("Cannot timesync \"" + currentNode.getDisplayPath() + "\" since the Connection to the network has been stopped.");
        }
    }
}
