/*
 * Static helpers that find CCN-related nodes in the site tree and act on them. They find the
 * integrator device and the gateway that matches its element number, read an equipment's bus and
 * element, assign or delete equipment on CCN devices, create generic equipment, broadcast the
 * site's time and date, and restart the integrator's connection. Most lookups start at the site
 * node from CVuDiscovery.getSite and pick children by node type. Callers own the sessions they
 * pass in; only restartCCNConnection opens and closes its own.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnContainer;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnServiceRequest;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class CcnUtility
{
    /**
     * Used only to log a failed tree walk in hasDescendantEquipments.
     */
    private static final CJTrace trace = new CJTrace(CcnUtility.class);

    /**
     * Shared by the logged fault and both exceptions that findCcnGateway throws, so the log text
     * and the exception text match.
     */
    private static final String GATEWAY_NOT_FOUND_ERROR = "cVu gateway is not found in the system";

    /**
     * Returns the cVu gateway defined in the system;
     *
     * @param session data session
     * @return the gateway node whose MAC address matches the integrator's CCN element number
     * @throws CcnException if no CVu gateway is found in the system
     */
    public static CoreNode findCcnGateway(CoreDataSession session)
        throws CcnException
    {
        try
        {
            // The gateway is the first type-601 child of the site's type-600 node whose MAC
            // address equals the integrator's CCN element number; an element number of 5 selects
            // the child with MAC address 5.
            CoreBACnetHWDevice cVuIntegrator = CcnUtility.findIvuIntegrator(session);
            int gatewayElement = cVuIntegrator.getCCNElementNumber();

            CoreNode site = CVuDiscovery.getSite(session);
            CoreNode ccnNet = site.getChildByType((short) 600);

            List children = ccnNet.getChildrenByType((short) 601);
            for (Object aChildren1 : children)
            {
                CoreCcnHWDevice aChildren = (CoreCcnHWDevice)aChildren1;
                if (gatewayElement == aChildren.getMacAddress())
                {
                    return aChildren;
                }
            }
        }
        catch (CJException e)  // cVu gateway is not found in the system
        {
            CJProduct.logFault(GATEWAY_NOT_FOUND_ERROR, e);
            throw new CcnException(GATEWAY_NOT_FOUND_ERROR, e);
        }

        // Reached when the loop finds no match; unlike the catch branch, this case is not logged
        // as a fault.
        throw new CcnException(GATEWAY_NOT_FOUND_ERROR);
    }

    /**
     * Scans the type-233 children of the site's type-202 node in order and returns the first one
     * whose isIvuIntegrator is true. It throws CoreNotFoundException when none qualifies.
     */
    public static CoreBACnetHWDevice findIvuIntegrator(CoreDataSession session)
        throws CoreNotFoundException
    {
        CoreNode site = CVuDiscovery.getSite(session);
        CoreNode ipNet = site.getChildByType((short) 202);

        List integrators = ipNet.getChildrenByType((short) 233);
        for (Object integrator1 : integrators)
        {
            CoreBACnetHWDevice integrator = (CoreBACnetHWDevice)integrator1;
            if (integrator.isIvuIntegrator())
            {
                return integrator;
            }
        }

        throw new CoreNotFoundException("I-Vu Integrator is not found in the system");
    }

    /**
     * Always returns two entries, bus at index 0 and MAC address at index 1, and callers such as
     * deleteDevice read them by index. Both are -1 when no control device is found or it is not a
     * CCN device.
     */
    public static List<Integer> getAddress(CoreEquipmentNode eq)
    {
        List<Integer> address = new ArrayList<Integer>(2);
        try
        {
            // A control device that is not a CCN device has no CCN address, so -1 is used.
            Object control = eq.findMyControlDevice();
            if (!(control instanceof CoreCcnHWDevice))
            {
                address.add(-1);
                address.add(-1);
                return address;
            }
            CoreCcnHWDevice device = (CoreCcnHWDevice)control;
            address.add(device.getBusNumber());
            address.add(device.getMacAddress());

        }
        catch (CoreNotFoundException e)
        {
            address.add(-1);
            address.add(-1);
        }

        return address;
    }

    /**
     * The CcnDevice takes whatever audit log is on the session at call time, so assignToCcnDevice
     * installs its transaction before calling this. The integrator's reference name is stored on
     * the device before findDeviceForEquipment is called.
     */
    private static void setAddress(int bus, int element, CoreEquipmentNode eq, int gatewayElem) throws CJException
    {
        TraceDelegate tracer = new TraceDelegate("Tree Control session" + eq.getSession().getSessionId());

        CcnDevice myDevice = new CcnDevice(bus, element, eq.getSession().getAuditLog(), tracer);
        CoreNode iVuIntegrator = findIvuIntegrator(eq.getSession());
        myDevice.iVuIntegrator = iVuIntegrator.getReferenceName();

        myDevice.findDeviceForEquipment(eq, gatewayElem);
    }

    /**
     * The audit transaction is put on the session before the address is read and the CcnDevice is
     * built. The address may be (-1,-1) when the equipment has no CCN control device.
     */
    public static void deleteDevice(CoreEquipmentNode eq) throws CJException
    {
        AuditLog auditLog = AuditLog.beginTransaction(eq.getSession().getOperator(), null,
                "Deleting equipment " + eq.getDisplayName());

        TraceDelegate tracer = new TraceDelegate("Tree Control session" + eq.getSession().getSessionId());
        eq.getSession().setAuditLog(auditLog);
        List<Integer> address = getAddress(eq);
        int bus = address.get(0);
        int element = address.get(1);
        CcnDevice device = new CcnDevice(bus, element, auditLog, tracer);
        // The product setting decides whether the device object handles the deletion or only the
        // equipment node is deleted.
        if (CoreProduct.doesDeleteControlDevice())
        {
            device.delete(eq);
        }
        else
        {
            eq.delete();
        }

    }

    /**
     * Returns true once AreaWalker finds an attached category-2105344 equipment under a type-9
     * node. A walk failure is only logged, so the flag then holds whatever was found before the
     * failure.
     */
    public static boolean hasDescendantEquipments(CoreNode node)
    {
        AreaWalker walker = new AreaWalker();

        try
        {
            walker.start(node);
        } catch (TreeWalkerException e)
        {
            trace.error("Can't determine if area " + node.getPath() + " has descendant equipments ", e);

        }
        return walker.hasDescendantEquipments;
    }

    /**
     * Passes false as the fallback and also returns false when the read fails, after logging a
     * fault, so failures read as US units.
     */
    static boolean getIsSystemMetric()
    {
        try
        {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/ccn_settings/use_metric", CoreNode.VALUE, false);
        }
        catch (CoreDatabaseException e)
        {
            CJProduct.logFault("Can't determine whether system is using metric or US units", e);
        }
        return false;

    }

    //*** Private classes
    static private class AreaWalker extends TreeWalker
    {
        /**
         * Set by the first attached equipment found and never reset, so each walker instance
         * serves one check.
         */
        private boolean hasDescendantEquipments = false;

        @Override
        protected void process(CoreNode node) throws Exception
        {
            short type = node.getNodeType();
            // Only type-9 nodes are examined and descended into here.
            if (type == 9)
            {
                List eqs = node.getChildrenByCategory(2105344);
                for (Object obj : eqs)
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode)obj;
                    if (eq.isAttachedToDevice())
                    {
                        hasDescendantEquipments = true;
                        // Stops at the first attached equipment without walking this node's type-9
                        // children.
                        return;
                    }
                }

                walkChildrenList(node.getChildrenByType((short) 9));
            }
        }
    }

    /** Creates a generic equipment in the given area and attaches it to the i-Vu integrator */
    public static CoreEquipmentNode createGenericEquipment(CoreNode loc)
        throws CcnException
    {
        // Only locations of node type 9 or 5 are accepted.
        if (loc.getNodeType() != 9 && loc.getNodeType() != 5)
            throw new CcnException("Can't create equipment if location is not area");
        // Any CJException from creation, view assignment or attachment is rethrown as a
        // CcnException that names the area's display path.
        try
        {
            CoreDataSession session = loc.getSession();
            // Auditing is off while the equipment is built. The finally block turns it back on
            // only if it was on before.
            boolean currentAuditEnabled = session.isAuditEnabled();
            session.setAuditEnabled(false);
            try
            {
                // The builder's list holds the generic logic name at index 0 and the view name at
                // index 1.
                List<String> genericValues = EquipmentBuilderDelegate.getInstance().getGenericLogicAndView();
                String genericLogic = genericValues.get(0);
                String genericView = genericValues.get(1);

                CoreEquipmentNode eq = DatabaseDelegate.createEquipment(loc, genericLogic, 0, 0, null);
                DatabaseDelegate.assignView(genericView, eq);

                CoreHWDevice integrator = findIvuIntegrator(loc.getSession());
                integrator.attachEquipment(Collections.singletonList(eq));

                return eq;
            }
            finally
            {
                // The restore runs even when an exception occurs above.
                if (currentAuditEnabled)
                    session.setAuditEnabled(currentAuditEnabled);
            }

        } catch (CJException e)
        {
            throw new CcnException("Failed to create equipment at area " + loc.getDisplayPath(), e);
        }
    }

    /**
     * Phantom equipment whose definition already equals eqDef is rejected. Otherwise an audit
     * transaction naming the new (bus, element) is installed before setAddress runs with the
     * gateway element number. Any CJException becomes a CcnException that carries the address and
     * the cause's message.
     */
    public static CoreEquipmentNode assignToCcnDevice(CoreEquipmentNode eq, int bus, int elem, String eqDef) throws CcnException
    {
        if (eq.isPhantom() && eqDef.equals(eq.getDefinitionName()))
            throw new CcnException("No Control Program specified");
        CoreDataSession session = eq.getSession();
        session.setAuditEnabled(false);
        AuditLog log = AuditLog.beginTransaction(session.getOperator(), eq, "Setting address on equipment " +
                eq.getDisplayName() + " to (" + bus + "," + elem + ")");
        session.setAuditLog(log);
        try
        {
            int gatewayElem = CvuUtility.getGatewayElementNumber();
            CcnUtility.setAddress(bus, elem, eq, gatewayElem);
            // The definition changes only after the address is set, and only when it differs.
            if (!eqDef.equals(eq.getDefinitionName()))
                eq.changeDefinition(eqDef, null, true);

            return eq;

        } catch (CJException e)
        {
            throw new CcnException("Failed to set address on equipment " + eq.getDisplayName() +
                    " to (" + bus + "," + elem + "): " + e.getMessage(), e);
        }
    }

    /**
     * Broadcasts the current time of day and date on the CCN, using the site
     * time zone.
     */
    public static void sendCCNBroadcastTypeSync(CoreDataSession session) throws CJException
    {
        CcnClientService client;
        CcnIPConnection ccnip;

        // get client service and connection object
        ccnip = (CcnIPConnection) ConnectionManager.getFirstConnectedConnectionOfType(CcnIPConnection.class, session);
        client = (CcnClientService) ccnip.getClientService();

        List nodes = ccnip.findMyConnectionPoints(session);

        // With no connection points there is no site to read the time zone from, so nothing is
        // sent.
        if (nodes.isEmpty())
        {
            return;
        }

        // the site node is the grandparent of the first connection point
        CoreSiteNode site = (CoreSiteNode) ((CoreNode) nodes.get(0)).getParent().getParent();
        String timeZone = site.getTimeZone();
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        // Date and time are taken in the site's time zone, and the DST check below uses the same
        // zone.
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(tz);
        CJDateContent date = timestamp.getDateContent();
        CJTimeContent time = timestamp.getTimeContent();

        new CcnServiceHelper((CcnClientService) ccnip.getClientService());

        // Create the time-of-day block.
        CcnBlock block = new CcnBlock();
        CcnBuffer buffer = new CcnBuffer();

        buffer.setWriteCursor(12);
        buffer.encodeByte((byte) time.hour);
        buffer.encodeByte((byte) time.minute);

        // Set the high bit of the day of week if DST is in effect
        byte dow = (byte) date.dayOfWeek;
        // For example, a dayOfWeek of 3 during daylight saving time becomes 0x83 (131); outside
        // it, it stays 3.
        dow = tz.inDaylightTime(timestamp.getDate()) ? (byte) (dow | 0x80) : dow;
        buffer.encodeByte(dow);

        block.putBuffer(buffer);

        // Create the CCN container
        CcnContainer time_msg = new CcnContainer(241, 241, CcnTableType.TIME_DATE, 2, 1);
        time_msg.setBlock(block);

        // Create the service request and send it
        CcnServiceRequest time_req = new CcnServiceRequest(CcnServiceRequest.TYPE_WRITE_TABLE_BLOCK, CJServiceRequest.PRIORITY_NORMAL, time_msg, null);
        // Both requests are queued asynchronously, time before date, so the method returns without
        // waiting for either write.
        client.putAsyncServiceRequest(time_req);

        // Create the date block
        block = new CcnBlock();
        buffer = new CcnBuffer();
        buffer.setWriteCursor(12);
        buffer.encodeByte((byte) date.day);
        buffer.encodeByte((byte) date.month);
        // two-digit year
        int year = date.year - 1900;
        // A year of 2024 gives 124 after subtracting 1900, then 24 after one pass of this loop.
        while (year >= 100)
        {
            year = year - 100;
        }
        buffer.encodeByte((byte) year);
        block.putBuffer(buffer);

        // Create the outer container
        CcnContainer date_msg = new CcnContainer(241, 241, CcnTableType.TIME_DATE, 3, 1);
        date_msg.setBlock(block);

        // Create the service request and send it
        CcnServiceRequest date_req = new CcnServiceRequest(CcnServiceRequest.TYPE_WRITE_TABLE_BLOCK, CJServiceRequest.PRIORITY_NORMAL, date_msg, null);
        client.putAsyncServiceRequest(date_req);

    }

    /**
     * Opens its own session to find the integrator's connection and closes it in finally. A
     * STOPPED connection is left stopped; any other state is stopped and then started again.
     */
    public static void restartCCNConnection() throws CJException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreBACnetHWDevice device = findIvuIntegrator(session);
            Connection conn = DiscoveryUtility.getConnectionForDevice(device);
            if (conn.getState() != Connection.STOPPED)
            {
                conn.stop(0);
                conn.start(false);
            }
        } finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private CcnUtility()
    {
    }
}
