package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Discovery class performs discovery on a range of addresses at the given gateway.
 */
public class Discovery implements CoreDiscoveryInterface{
    /** Trace controls the printing of started task messages. */
    private static final CJTrace trace = new CJTrace(Discovery.class);
    /**
     * Held as the CCN IP gateway subtype. The constructors cast the Connection they are given, so
     * any other Connection type throws ClassCastException.
     */
    private CcnIPConnection conn;
    private int startBus;
    private int endBus;
    private int startAddress;
    private int endAddress;
    /** The address ranges to scan, when given instead of the single bus and element range. */
    private List<AddressRange> addresses;
    private UserSession userSession;
    /**
     * Static, so it serializes applyChanges across every Discovery instance in the process, not
     * just within one.
     */
    private static final Object lock = new Object(); //Serializes applying changes to the database
    private boolean shouldRescan = false; //Flag to tell Discovery Helper if rescans should be done

    private boolean autoAssignNew = false;
    /** Console based ivu refresh will resolve this */
    private boolean autoResolveVersionMismatch = false;

    /**
     * This constructor defines the network address range.
     *
     * @param startBus Start bus #. Zero means current network.
     * @param endBus End bus #.
     * @param startAddress Start element number.
     * @param endAddress End element number.
     * @param ipGateway This must be a Connection object referencing a CCN Ethernet Gateway.
     * @param rescan This determines whether device are rescanned or not.
     */
    public Discovery(int startBus, int endBus, int startAddress, int endAddress, Connection ipGateway, UserSession userSession, boolean rescan) {
        // Both bus and element bounds are inclusive. discover scans from startBus through endBus.
        this.startBus = startBus;
        this.endBus = endBus;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.userSession = userSession;
        this.shouldRescan = rescan;
        this.conn = (CcnIPConnection)ipGateway;
    }

    /**
     * <p>
     * This constructor discovers the list of given addresses.
     * This is used by IVU integrator to identify coded gateways in discovery
     * </p>
     * @param addressesToDiscover - List of {@link AddressRange}, can be a single address or a range of addresses.
     * @param ipGateway - the gateway connection
     * @param userSession - the user session
     * @param autoAssignNew - whether new devices should be automatically assigned new controllers
     * @param autoResolveMismatch -  whether new devices should be automatically assigned new definitions for version mismatching controllers
     */
    public Discovery(List<AddressRange> addressesToDiscover, Connection ipGateway, UserSession userSession, boolean autoAssignNew,
                     boolean autoResolveMismatch) {
        // discover scans each of the given ranges instead of the bus and address range. Rescan is
        // always on here.
        this.addresses = addressesToDiscover;
        this.userSession = userSession;
        this.shouldRescan = true;
        this.autoAssignNew = autoAssignNew;
        this.autoResolveVersionMismatch = autoResolveMismatch;
        this.conn = (CcnIPConnection) ipGateway;
    }

    public void discover(DiscoveryObserver adObserverInstance) throws CJException{
        // Checks the connection before anything else, so the observer never starts on a dead
        // gateway.
        assertIfConnectionIsValid();
        CJService myservice = conn.getClientService();
        if (myservice == null){
            throw new CJException("Service for Ccn IP connection is not found");
        }
        // The observer is started before any scanning. complete() is called only if the run was
        // not cancelled.
        adObserverInstance.start();
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientService) myservice);
        EquipmentBuilderDelegate ebDelegate = null;
        try {
            ebDelegate = EquipmentBuilderDelegate.getInstance(helper, adObserverInstance);
            ebDelegate.startEquipmentBuilder(7011);
            List<AddressRange> ranges = addresses != null ? addresses
                    : Collections.singletonList(new AddressRange(startBus, endBus, startAddress, endAddress));
            // End bus + 1 makes the end bus inclusive. For example, start bus 1 and end bus 3 scan
            // buses 1, 2 and 3. Cancellation is checked only between buses.
            for (AddressRange range : ranges)
            for(int i=range.getStartBus();i<range.getEndBus()+1;++i) {
                if( adObserverInstance.hasCancelled() ) {
                    break;
                }
                DiscoveryUtility.getDeviceList(helper, i, range.getStartElement(), range.getEndElement(), adObserverInstance,
                                               conn, ebDelegate, userSession.getCurrentLocation(), shouldRescan);
            }
        }
        finally {
            // The equipment builder is stopped even when a scan throws. The null check covers a
            // failure inside getInstance.
            if (ebDelegate != null)
                ebDelegate.stopEquipmentBuilder();
        }

        if (!adObserverInstance.hasCancelled())
            adObserverInstance.complete();
    }

    public void applyChanges(DiscoveredDevice deviceBean, DiscoveryObserver observer) throws CJException{
        assertIfConnectionIsValid();
        // Rejects the change if the bean came from another gateway IP than the current connection.
        // The comparison ignores case.
        assertIfGatewayIsValid(deviceBean);

        //Gateway should not be processed for adding to db
        if (deviceBean.getIsGateway())
            return;

        CoreDataSession session = null;
        AuditLog auditLog = null;
        // All database writes for a bean happen under the shared lock with one session and one
        // audit transaction. They commit together or not at all.
        synchronized (lock){
            try{
                session = CoreDataSession.open(userSession, CoreDataSession.OPEN_WRITABLE);
                auditLog = AuditLog.beginTransaction(session.getOperator(), null,
                        "Applying changes for discovered device " + deviceBean.getBus() +"," + deviceBean.getElement());
                // Auditing on the session is turned off. Audit entries go through the explicit
                // auditLog, which is flushed after the commit.
                session.setAuditEnabled(false);

                CoreNode curLocation = session.getCorrespondingCoreNode(userSession.getCurrentLocation());
                CoreNode gateway = DiscoveryUtility.getGateway(conn, curLocation);
                // Makes sure the gateway has its network child before it is fetched on the next
                // line. Without this, ccnnet0 could be missing.
                if(!gateway.hasChildrenOfType((short) 600))
                    DiscoveryUtility.findOrCreateDiscoveredNetwork(0, gateway, auditLog);
                CoreNode ccnnet0 = gateway.getChildByType((short) 600);
                int usage = deviceBean.getUsage();
                short curState = deviceBean.getState();
                // Each usage value selects a path. Any usage outside the three constants throws.
                // Each path moves the bean's state to match what is now in the database.
                if (usage == DiscoveredDevice.USE_FOR_TABLES) {
                    //Client does not want to store the equipment in database.
                    if (curState == DiscoveredDevice.NEW) {
                        CoreNode device = DiscoveryUtility.findOrCreateDiscoveredDevice(deviceBean, conn, ccnnet0,
                                                                   auditLog);
                        // A tables-only device is still stored as a hardware node, so its state
                        // becomes EXISTING and it gets a ref path and dbid.
                        deviceBean.setState(DiscoveredDevice.EXISTING); //Set in database
                        deviceBean.setRefPath(device.getFullPath());
                        deviceBean.setDbid(device.getDbidObject());
                    } else {
                        // Switching a device to tables-only removes its equipment, so it no longer
                        // has multiple equipments.
                        if (deviceBean.getHasUsageChanged()) {
                            DiscoveryUtility.deleteEquipmentsForDevice(deviceBean, ccnnet0, auditLog);
                            deviceBean.setHasMultipleEquipments(false);
                        }

                        //Set model number if user has selected to do so
                        if ((curState == DiscoveredDevice.MISMATCH) &&
                            deviceBean.getHasModelChanged()) {
                            DiscoveryUtility.setModelNumber(deviceBean, ccnnet0, auditLog);
                            deviceBean.setState(DiscoveredDevice.EXISTING); //Set in Database
                        }
                    }
                } else if (usage == DiscoveredDevice.USE_FOR_INTEGRATOR) {
                    // Order matters: the hardware device must exist, and its dbid must be on the
                    // bean, before equipment is attached to it.
                    if (curState == DiscoveredDevice.NEW) {
                        CoreHWDevice device = DiscoveryUtility.findOrCreateDiscoveredDevice(deviceBean, conn, ccnnet0,
                                                                   auditLog);
                        deviceBean.setRefPath(device.getFullPath());
                        deviceBean.setDbid(device.getDbidObject());

                        DiscoveryUtility.createAndAttachEquipment(deviceBean, device, auditLog);
                        deviceBean.setState(DiscoveredDevice.EXISTING); //Device now in database
                    } else if (curState == DiscoveredDevice.EXISTING) {
                        DiscoveryUtility.changeExistingDevice(deviceBean, ccnnet0, auditLog);
                    } else if (curState == DiscoveredDevice.MISMATCH) {
                        DiscoveryUtility.changeExistingDevice(deviceBean, ccnnet0, auditLog);
                        if (deviceBean.getHasModelChanged()) {
                            DiscoveryUtility.setModelNumber(deviceBean, ccnnet0, auditLog);
                            deviceBean.setState(DiscoveredDevice.EXISTING); //Set in Database
                        }
                    } else if (curState == DiscoveredDevice.EQ_DEF_MISMATCH) {
                        DiscoveryUtility.changeExistingDevice(deviceBean, ccnnet0, auditLog);
                        if (deviceBean.getHasEquDefChanged())
                            deviceBean.setState(DiscoveredDevice.EXISTING);
                    } else {
                        DiscoveryUtility.changeExistingDevice(deviceBean, ccnnet0, auditLog);
                    }
                } else if (usage == DiscoveredDevice.USE_DELETE) {
                    // This early return still runs the finally block, so the session and audit log
                    // are closed without a commit.
                    if (deviceBean.getState() == DiscoveredDevice.NEW)
                        return; //Has not been used before. Nothing to delete
                    DiscoveryUtility.deleteExistingDevice(deviceBean, ccnnet0, auditLog);
                    // After a delete, the bean is reset to look never-stored, so it can be applied
                    // again as NEW.
                    deviceBean.setState(DiscoveredDevice.NEW); //Device now can be treated as new.
                    deviceBean.setRefPath("");
                    deviceBean.setDbid(null);
                    deviceBean.setHasMultipleEquipments(false);
                } else {
                    throw new IllegalStateException("Unexpected usage type " + usage);
                }
                // Flags are cleared before the commit. If the commit throws, the bean no longer
                // shows which edits were pending.
                deviceBean.clearChangedFlags();
                session.commit();
                auditLog.flush();
            }catch (RuntimeException re) {
                if (trace.on) {
                    trace.error("RuntimeException while applying changes for device: ("
                            + deviceBean.getBus() + "," + deviceBean.getElement() + ")", re);
                }
                throw re;
            }
            finally {
                if (auditLog != null)
                    auditLog.close();
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * Fails if the gateway IP changed between discovery and apply, so the writes are not made
     * against another gateway.
     */
    private void assertIfGatewayIsValid(DiscoveredDevice deviceBean) {
        if (!deviceBean.getGatewayIp().equalsIgnoreCase(conn.getGatewayAddress()))
            throw new IllegalStateException("Gateway IP address was modified before the changes for device (" + deviceBean.getBus() + ","
                + deviceBean.getElement() + ") could be committed to database");
    }

    private void assertIfConnectionIsValid() throws CJException{
        // Requires a connection that is present and CONNECTED before any other check.
        if ((conn == null) || (conn.getState() != Connection.CONNECTED))
            throw new CJException("Connection not available");

        // A gateway element of 0 means the gateway's address could not be read, so communication
        // is treated as failed.
        int gatewayAddress = conn.getGatewayElement();

        //Is this a valid address?
        if (gatewayAddress == 0)
            throw new CJException("Could not communicate to the gateway " + conn.getGatewayAddress());

    }

    public static class DisplayNameInfo{
        public String displayName;
        public String displayNamePath;
        public DisplayNameInfo(String displayName, String displayNamePath){
            this.displayName = displayName;
            this.displayNamePath = displayNamePath;
        }
    }

    /**
     *@return TreeMap containing the I/Vus names assingned under the BACNet under the given gateway
     */
    public Map getIvuIntegrators() {
        // Keyed by the router's full path. The TreeMap keeps the keys sorted, and a duplicate path
        // replaces the earlier entry.
        Map<String, DisplayNameInfo> iVuIntegrators = new TreeMap<String, DisplayNameInfo>();
        CoreDataSession tmpSession = null;
        try{
            tmpSession = CoreDataSession.open(userSession);
            List connPoints = conn.findMyConnectionPoints(tmpSession);
            //the site is the grandparent of the first connection point
            CoreNode site = ((CoreNode)connPoints.get(0)).getParent().getParent();
            List bnets = site.getChildrenByType((short) 202);
            Iterator it = bnets.iterator();
            while (it.hasNext()) {
                CoreNode bacNet = (CoreNode)it.next();
                List integrators = bacNet.getChildrenByType((short) 233);
                Iterator it2 = integrators.iterator();
                while (it2.hasNext()) {
                    CoreBACnetHWDevice router = (CoreBACnetHWDevice)it2.next();

                    // Only I/Vu integrators the user may view
                    if (router.isIvuIntegrator() && router.hasViewPriv()) {
                        DisplayNameInfo displayNameInfo = new DisplayNameInfo(router.getDisplayName(),
                                                                              router.getDisplayPath());
                        iVuIntegrators.put(router.getFullPath(), displayNameInfo);
                    }

                }
            }
        } catch(CoreDatabaseException cde) {
            // A database failure is rethrown as an integrity exception. The finally block still
            // closes the temporary session.
            throw new CoreIntegrityException("Cannot create temporary CoreDataSession", cde);
        } finally {
            if (tmpSession != null)
                tmpSession.close();
        }
        return iVuIntegrators;
    }

    /**
     * Do not use this method!!!
     * @return This method should not be used! 0!
     */
    public int getTotalToScan() {
        return 0;
    }

    /**
     * Do not use this method!!!
     * @return 0
     */
    public int getTotalScanned() {
        return 0;
    }
}
