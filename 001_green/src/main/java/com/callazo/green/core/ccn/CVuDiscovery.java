/*
 * Runs CCN device discovery over a gateway connection and applies an operator's edits to a
 * discovered device. discover checks the connection, registers the operator as the single
 * discovering user, and builds a CvuDiscoveryContext with per-thread database sessions. It then
 * expands the address ranges into CcnDevice objects, hands them to DiscoveryManager, and reports
 * cancellation or completion to the observer. applyChanges runs one device's edits through the
 * same manager inside a writable session, serialized by a class-wide lock. The set of discovering
 * users and the equipment builder's open-page count are static, so every instance shares them.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CVuDiscovery implements CoreDiscoveryInterface
{
    private final static CJTrace trace = new CJTrace(CVuDiscovery.class);
    private CcnIPConnection conn;
    private UserSession userSession;
    private List<AddressRange> addresses = new ArrayList<AddressRange>();
    /**
     * Cached step total for getTotalToScan; zero means it has not yet been computed.
     */
    private int totalStepsInDiscovery = 0;
    /**
     * Static, so applyChanges calls from every instance run one at a time.
     */
    private final static Object lock = new Object();
    private DiscoveryManager manager;
    private Long geoLocDbid = -1L;
    /**
     * Holds the sessions currently discovering; registerUser keeps it to at most one entry.
     */
    private static final Set currentUsers = new HashSet();
    private final static int EQUIPMENT_BUILDER_PORT = 7011;
    private final static EquipmentBuilderDelegate ebDelegate = EquipmentBuilderDelegate.getInstance();
    /**
     * Counts open pages that use the equipment builder: the builder is started on the first open
     * and stopped when the count drops back to zero.
     */
    private static AtomicInteger numberOfPagesOpen = new AtomicInteger(0);


    public CVuDiscovery(List<AddressRange> addressesToDiscover,
                        Connection ipGateway,
                        UserSession userSession,
                        Long locationDbid,
                        boolean discoverTables)
    {
        // The cast requires a CcnIPConnection; any other Connection type fails here with
        // ClassCastException.
        this.conn = (CcnIPConnection) ipGateway;
        this.userSession = userSession;
        this.geoLocDbid = locationDbid;
        this.addresses = addressesToDiscover;
        manager = new DiscoveryManager(discoverTables, userSession);
    }

    private void registerUser(UserSession userSession) throws CcnException
    {
        synchronized (currentUsers)
        {
            // Any registered session blocks a new one, including the same session registering a
            // second time.
            if (!currentUsers.isEmpty())
                throw new CcnException("Operator " + userSession.getOperator().getDisplayName() + " is already discovering.");
            currentUsers.add(userSession);
        }
    }

    private void unregisterUser(UserSession userSession)
    {
        synchronized (currentUsers)
        {
            currentUsers.remove(userSession);
        }
    }

    public void discover(DiscoveryObserver observer) throws CJException
    {
        // The connection is checked before observer.start, so a bad connection fails without the
        // observer ever being told a scan started.
        assertIfConnectionIsValid();
        CJService myservice = conn.getClientService();
        if (myservice == null)
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);
        observer.start();
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientService) myservice);
        final List<CoreDataSession> sessions = new ArrayList<CoreDataSession>(2);
        // Each thread that calls get opens its own session with its own audit log and records it
        // in sessions, so the finally block can close every session opened during the scan. If
        // opening fails, get returns null on that thread.
        ThreadLocal<CoreDataSession> sessionTLS = new ThreadLocal<CoreDataSession>()
        {
            protected CoreDataSession initialValue()
            {
                try
                {
                    CoreDataSession session = CoreDataSession.open(5);
                    AuditLog auditLog = AuditLog.beginTransaction(userSession.getOperator(), null, "Discovering devices.. ");
                    session.setAuditLog(auditLog);
                    sessions.add(session);
                    return session;
                } catch (CoreDatabaseException e)
                {
                    return null;
                }
            }
        };
        // Registration happens before try, so a refused registration leaves the running
        // discovery's entry in place; the finally block unregisters only a registered session.
        registerUser(userSession);
        try
        {
            // The context must exist before the devices are made, since each CcnDevice takes its
            // audit log and tracer from it.
            final CvuDiscoveryContext context = setupDiscoveryContext(sessionTLS, helper, observer);
            ebDelegate.setContext(context);
            manager.setEquipmentBuilderDelegate(ebDelegate);
            manager.setDiscoveryContext(context);
            List<CcnDevice> devices = makeCcnDevices(context);
            manager.discoverDevices(devices, conn);
        } catch (RuntimeException e)
        {
            trace.error("RuntimeException while discovering: ", e);
            throw e;
        } finally
        {
            unregisterUser(userSession);
            for (CoreDataSession session : sessions)
                session.close();
        }
        // Reached only when the scan returned normally; an exception skips both observer calls.
        if (observer.hasCancelled())
        {
            observer.operationHasBeenCanceled();
        }
        else
        {
            observer.complete();
        }
    }

    /**
     * Expands every range inclusively, bus by bus and then element by element, skipping (0,0). For
     * example, bus 0 to 1 with elements 0 to 1 yields (0,1), (1,0) and (1,1).
     */
    private List<CcnDevice> makeCcnDevices(CvuDiscoveryContext context)
    {
        final List<CcnDevice> devices = new ArrayList<CcnDevice>();
        for (AddressRange range : addresses)
        {
            int myStartBus = range.getStartBus();
            int myEndBus = range.getEndBus();
            int myStartElem = range.getStartElement();
            int myEndElem = range.getEndElement();
            for (int bus = myStartBus; bus <  myEndBus + 1; bus++)
            {
                for (int elem = myStartElem; elem < myEndElem + 1; elem++)
                {
                    if (bus == 0 && elem == 0)
                        continue; //don't make CcnDevice with invalid address
                    CcnDevice device = new CcnDevice(bus, elem, context.getAuditLog(), context.tracer);
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    private CvuDiscoveryContext setupDiscoveryContext(ThreadLocal<CoreDataSession> sessionTLS,
                                                      CcnDiscoveryHelper helper,
                                                      DiscoveryObserver observer) throws CcnException
    {
        try
        {
            // Both lookups call get on the current thread, so they share one session. A missing
            // integrator surfaces as the CcnException below.
            final String iVuIntegrator = CcnUtility.findIvuIntegrator(sessionTLS.get()).getPath();
            final String geoLocation = getGeoLocationPath(sessionTLS.get());
            return new CvuDiscoveryContext(sessionTLS, helper, observer, geoLocation, iVuIntegrator);
        } catch (CoreNotFoundException e)
        {
            throw new CcnException("Discovery context is not defined: " + e.getMessage(), e);
        }
    }
    
    private String getGeoLocationPath(CoreDataSession session)
    {
        String geoLocation;
        try
        {
            CoreNode loc = session.getNode(geoLocDbid.longValue());
            // A node of type 207 is replaced by its parent, and the parent's path is used instead.
            if (loc.getNodeType() == 207)
            {
                loc = loc.getParent();
            }
            geoLocation = loc.getPath();
        } catch (CoreNotFoundException e)
        {
            if (trace.on)
            {
                trace.info("Couldn't find location for dbid " + geoLocDbid, e);
            }
            // An unknown dbid falls back to the geographic tree root path instead of failing.
            geoLocation = "/trees/geographic";
        }
        return geoLocation;
    }

    public void applyChanges(DiscoveredDevice bean, DiscoveryObserver observer) throws CJException
    {
        // Gateway beans are skipped entirely, and no session is opened for them.
        if (bean.getIsGateway())
            return;
        CoreDataSession session = null;
        AuditLog auditLog = null;
        synchronized (lock)
        {
            try
            {
                session = CoreDataSession.open(userSession, CoreDataSession.OPEN_WRITABLE);
                auditLog = AuditLog.beginTransaction(session.getOperator(), null, "Applying changes for discovered device " + bean.addressToString());
                // Automatic auditing is turned off and the explicit audit log is set, so the
                // changes are recorded under this one transaction description.
                session.setAuditEnabled(false);
                session.setAuditLog(auditLog);
                final CoreDataSession mySession = session;
                // Returns the same writable session on any thread, so the context lookups and the
                // manager's writes all go through one transaction.
                ThreadLocal<CoreDataSession> sessionTLS = new ThreadLocal<CoreDataSession>()
                {
                    protected CoreDataSession initialValue()
                    {
                        return mySession;
                    }
                };
                CvuDiscoveryContext context = setupDiscoveryContext(sessionTLS, null, observer);
                manager.setDiscoveryContext(context);
                manager.applyUserChanges(bean);
                // The commit comes before the audit flush. An exception before this point leaves
                // nothing committed, and the finally block still closes the log and the session.
                session.commit();
                auditLog.flush();
            } catch (RuntimeException e)
            {
                trace.error("RuntimeException while applying changes for device: " + bean.addressToString(), e);
                throw e;
            } finally
            {
                if (auditLog != null)
                    auditLog.close();
                if (session != null)
                    session.close();
            }
        }
    }

    public static CoreNode getSite(CoreDataSession session) throws CoreNotFoundException
    {
        // Returns the first site in the list that getAllSites gives; if there are none, it raises
        // CoreNotFoundException.
        List sites = CoreSiteNode.getAllSites(session);
        if (sites.isEmpty())
            throw new CoreNotFoundException("Couldn't find a single site in the system.");
        return (CoreNode) sites.get(0);
    }

    private void assertIfConnectionIsValid() throws CcnDiscoveryException, ConnectionInitializationException
    {
        // Requires a connected state and a nonzero gateway element, and each failure carries its
        // own message.
        if (conn != null && conn.getState() == Connection.CONNECTED)
        {
            final int gatewayAddress = conn.getGatewayElement();
            if (gatewayAddress == 0)
            {
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_COMM_TO_GATEWAY, conn.getGatewayAddress());
            }
        }
        else
        {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE);
        }
    }

    public int getTotalToScan()
    {
        // A zero result is not cached, so it is recomputed on the next call. For example, ranges
        // covering 6 addresses with 3 steps per device give 18.
        if (totalStepsInDiscovery == 0)
        {
            totalStepsInDiscovery = AddressRange.getScanRangeDeviceCount(addresses) * manager.getNumberOfSteps();
        }
        return totalStepsInDiscovery;
    }

    public int getTotalScanned()
    {
        return manager.getNumberOfDevicesScanned();
    }

    /**
     * This method will determine if there is a discovery currently in progress outside this operator,
     * i.e., another operator is currently running a discovery.
     *
     * @return true if another operator is currently running a discovery. False if this operator
     * is running a discovery or if no discovery is in progress by anyone.
     */
    public static boolean isDiscoveryInProgress(UserSession user)
    {
        synchronized (currentUsers)
        {
            if (currentUsers.contains(user))
                return false;
            else
                return !currentUsers.isEmpty();
        }
    }

    /**
     * Simply check to see if equipment builder is ready or not.
     *
     * @return true if equipment builder is ready.
     * @throws CcnDiscoveryException if equipment builder has not properly started.
     */
    public static boolean isEquipmentBuilderReady() throws CcnDiscoveryException
    {
        if (ebDelegate.getStoredException() != null)
            throw ebDelegate.getStoredException();
        return ebDelegate.isReady();
    }

    public static void shutdownEquipmentBuilder()
    {
        // Only the call that brings the count to zero shuts the builder down, so each
        // startUpEquipmentBuilder call expects one matching call here.
        if (numberOfPagesOpen.decrementAndGet() == 0)
        {
            final List copyCurrentUsers; 
            // The set is copied so the lock on currentUsers is not held during the waits below.
            synchronized (currentUsers) {
                copyCurrentUsers = new ArrayList(currentUsers);
            }
            synchronized (ebDelegate) {
                for (Object o : copyCurrentUsers) {
                    UserSession user = (UserSession) o;
                    final CJSecondsTimer timer = new CJSecondsTimer(10);
                    // wait up to 10 seconds for each active user to finish
                    while (user.isActive() && (!timer.expired())) {
                        // An interrupt is ignored, and the wait continues until the user goes
                        // inactive or the timer expires.
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }
                }
                if (trace.on)
                    trace.info("Shutting down Equipment Builder");
                try
                {
                    ebDelegate.stopEquipmentBuilder();
                } catch (CcnDiscoveryException e)
                {
                    // A stop failure is only logged, and the count stays at zero.
                    trace.error("failed to stop Equipment Builder", e);
                }
            }
        }
    }

    public static void startUpEquipmentBuilder()
    {
        // Only the first opener starts the builder, on EQUIPMENT_BUILDER_PORT. A start failure is
        // only logged, and the count stays incremented.
        if (numberOfPagesOpen.incrementAndGet() == 1)
        {
            try
            {
                ebDelegate.startEquipmentBuilder(EQUIPMENT_BUILDER_PORT);
            } catch (CcnDiscoveryException e)
            {
                trace.error("failed to start Equipment Builder", e);
            }
        }
    }

    public static String getCurrentLibrary()
    {
        return ebDelegate.getCurrentLibrary();
    }

    public static void openEquipmentBuilderConnection() throws CJException
    {
        ebDelegate.openEquipmentBuilderConnection();
    }

    public static void closeEquipmentBuilderConnection() throws CJException
    {
        ebDelegate.closeEquipmentBuilderConnection();
    }

    public static void ztest_WaitForEquipmentBuilderStartUp()
    {
        ebDelegate.waitForEquipmentBuilder();
    }

    static synchronized int zTestGetReferenceCount()
    {
        return numberOfPagesOpen.get();
    }

    static boolean zTestIsDiscoveryInProgress()
    {
        // Unlike isDiscoveryInProgress, this returns true for any registered session, including
        // the caller's own.
        synchronized (currentUsers)
        {
            return !currentUsers.isEmpty();
        }
    }

}
