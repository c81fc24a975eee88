/*
 * Static helpers that read and change the integrator device and the CCN connection settings in the
 * core database. Each public method opens its own CoreDataSession and closes it in a finally
 * block, so callers never hold a session. getIntegrator is the shared lookup: it walks the network
 * tree to the integrator device node, and the other methods use it. The two setters compare each
 * requested value with the stored one, add an audit detail for each change and commit. Afterwards
 * they restart the integrator's connection if it is running, and setAllDeviceIds may also queue
 * download tasks.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.download.DownloadServiceUtility;

public class CvuUtility
{
    private static final CJTrace trace = new CJTrace(CvuUtility.class);

    /**
     * Sets the CCN parameters.
     *
     * @param workstation_element the workstation element number
     * @param gateway_element     the gateway element number
     * @param baudrate            the baudrate
     * @throws CJException error
     */
    public static void setCCNParameters(int workstation_element, int gateway_element, int baudrate)
            throws CJException
    {
        CoreDataSession session = null;
        AuditLog auditlog = null;
        boolean docommit = false;
        try
        {
            // The CCN element numbers must lie in 1 to 239. For example, 0 and 240 are both
            // rejected before any session is opened.
            if (workstation_element <= 0 || workstation_element > 239)
                throw new CJException("Invalid Workstation element number of "
                        + workstation_element
                        + ". It should be in the range 1-239.");

            if (gateway_element <= 0 || gateway_element > 239)
                throw new CJException("Invalid Gateway element number of "
                        + gateway_element
                        + ". It should be in the range 1-239.");

            // Only a lower bound is checked, so any rate of at least 9600 passes, for example
            // 19200.
            if (baudrate < 9600)
                throw new CJException("Invalid baudrate of "
                        + baudrate
                        + ". It should probably be 9600 or 38400.");
            
            session = CoreDataSession.open(9);
            // Session auditing is switched off and the named transaction is attached instead, so
            // the changes below are recorded through the addDetail calls on that transaction.
            session.setAuditEnabled(false);
            auditlog = AuditLog.beginTransaction(session.getOperator(), null, "CCN Parameter Change");
            session.setAuditLog(auditlog);
            CoreBACnetHWDevice ivui = getIntegrator(session);
            CoreHWDevice ccngw = (CoreHWDevice) CcnUtility.findCcnGateway(session);

            // The gateway element number is stored on the integrator and, as a decimal string, in
            // the MAC address attribute of the CCN gateway node. For example, element 12 gives MAC
            // "12", which keeps the two in step.
            if (ivui.getCCNElementNumber() != gateway_element)
            {
                auditlog.addDetail("The CCN Gateway Element Number was changed from "
                        + ivui.getCCNElementNumber()
                        + " to "
                        + Integer.toString(gateway_element) + ".");
                ivui.setCCNElementNumber(gateway_element);
                ccngw.setAttribute(CoreNode.MAC_ADDRESS, Integer.toString(gateway_element));
                docommit = true;
            }
            if (ivui.getCCNBaudRate() != baudrate)
            {
                auditlog.addDetail("The CCN Baud rate was changed from "
                        + ivui.getCCNBaudRate()
                        + " to "
                        + Integer.toString(baudrate) + ".");
                ivui.setCCNBaudRate(baudrate);
                docommit = true;
            }
            // getWorkstationElementNumber opens a separate session, so it reads the stored value.
            // It is called twice here: once to compare and once for the audit text.
            if (getWorkstationElementNumber() != workstation_element)
            {
                auditlog.addDetail("The CCN Workstation Element Number was changed from "
                        + getWorkstationElementNumber()
                        + " to "
                        + Integer.toString(workstation_element) + ".");
                CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");
                CoreNode ccnip = connections.getChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
                // The value goes into the element node's integer VALUE attribute, which
                // getWorkstationElementNumber reads back with asInteger.
                ccnip.getChild("element").setIntAttribute(CoreNode.VALUE, workstation_element);
                docommit = true;
            }
            // The commit and the connection restart happen only if some value changed. A
            // connection that is stopped is left stopped.
            if (docommit)
            {
                session.commit();
                Connection conn;
                conn = DiscoveryUtility.getConnectionForDevice(ivui);
                if (conn.getState() != Connection.STOPPED)
                {
                    conn.stop(0);
                    conn.start(true);
                }
            }
        } finally
        {
            // The audit log is closed before the session. Validation failures throw before either
            // is opened, so both are still null then and nothing is closed.
            if (auditlog != null) auditlog.close();
            if (session != null) session.close();
        }
    }

    /**
     * @return The gateway element number
     *
     * @throws CJException error
     */
    public static int getGatewayElementNumber() throws CJException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreBACnetHWDevice ivui = getIntegrator(session);
            // This is the same number that setCCNParameters takes as gateway_element.
            return ivui.getCCNElementNumber();
        } finally
        {
            if (session != null) session.close();
        }
    }

    /**
     * @return The baud rate
     *
     * @throws CJException error
     */
    public static int getCCNBaudRate() throws CJException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreBACnetHWDevice ivui = getIntegrator(session);
            return ivui.getCCNBaudRate();
        } finally
        {
            if (session != null) session.close();
        }
    }

    /**
     * @return The workstation element number
     *
     * @throws CoreDatabaseException
     *
     * @throws CJDataValueException an errors
     */
    public static int getWorkstationElementNumber() throws CoreDatabaseException, CJDataValueException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            CoreNode ccnip = connections.getChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/ccnip");
            return ccnip.getChild("element").asInteger().getValue();
        } finally
        {
            if (session != null) session.close();
        }
    }

    /**
     * @param session
     * @return the IVUI
     * @throws CoreNotFoundException
     */
    public static CoreBACnetHWDevice getIntegrator(CoreDataSession session) throws CoreNotFoundException
    {
        // The site and BACnet nodes are found by numeric type under the network tree, and the
        // integrator by its definition path beneath them.
        CoreNode nettree = session.getExpectedNode("/trees/network");
        CoreNode site = nettree.getChildByType((short) 105);
        CoreNode bacnet = site.getChildByType((short) 202);
        // Embedded products use a different device definition. Both branches cast the result to
        // CoreBACnetHWDevice.
        if (CJProduct.isEmbeddedCvu())
        {
            return (CoreBACnetHWDevice) bacnet.getChildByAttribute(CoreNode.DEFINITION, "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi", true);
        } else
        {
            return (CoreBACnetHWDevice) bacnet.getChildByAttribute(CoreNode.DEFINITION, "/defs/bacnet/carrier/devicetypes/device-router/ivui", true);
        }
    }

    /**
     * @return the id of the Hardware Device
     */
    public static String getIntegratorDeviceId()
    {
        CoreDataSession session = null;
        // The value stays -1 if the database lookup fails, so the method returns "-1" instead of
        // throwing.
        int deviceId = -1;
        try
        {
            session = CoreDataSession.open();
            CoreHWDevice ivui = getIntegrator(session);
            deviceId = ivui.getDeviceNumber();
        } catch (CoreDatabaseException e)
        {
            if (trace.on) trace.error(e.getMessage(), e);
        } finally
        {
            if (session != null) session.close();
        }
        return String.valueOf(deviceId);
    }

    /**
     * @return the id of the server
     */
    public static String getServerDeviceId()
    {
        CoreDataSession session = null;
        // As with the integrator id, a database failure is only traced and yields "-1".
        int serverDeviceId = -1;
        try
        {
            session = CoreDataSession.open();
            serverDeviceId = CoreHWDevice.getSystemDeviceID(session);
        } catch (CoreDatabaseException e)
        {
            if (trace.on) trace.error(e.getMessage(), e);
        } finally
        {
            if (session != null) session.close();
        }
        return String.valueOf(serverDeviceId);
    }

    /**
     * Sets the BACnet device ids of the integrator and the server.
     *
     * @param ivu    the integrator id
     * @param server the server id
     * @throws CoreDatabaseException error setting attributes this shouldn't happen
     * @throws ConnectionException generated in restartIntegratorConnection method
     */
    public static void setAllDeviceIds(String ivu, String server)
            throws CoreDatabaseException, ConnectionException, CJServiceException
    {
        // Both strings are parsed before any session is opened. Input such as "12a" throws
        // NumberFormatException, and nothing is changed.
        int ivuId = Integer.valueOf(ivu);
        int serverId = Integer.valueOf(server);

        AuditLog auditlog = null;
        boolean resetConnection = false;
        boolean needsParamDownload = false;
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(5);
            CoreHWDevice ivui = getIntegrator(session);
            auditlog = AuditLog.beginTransaction(session.getOperator(), null, "BACNet Device Id Change");
            session.setAuditLog(auditlog);

            // A change to the server's device id is audited and requires a connection restart,
            // which runs after the session closes.
            if (CoreHWDevice.getSystemDeviceID(session) != serverId)
            {
                CoreNode systemId = session.getExpectedNode("/trees/config/system/device_instance");
                auditlog.addDetail("The Server BACNet Device Id was changed from "
                        + CoreHWDevice.getSystemDeviceID(session)
                        + " to "
                        + Integer.toString(serverId)
                        + ".");
                systemId.asInteger().setValue(serverId);
                resetConnection = true;
            }

            // The event recipient is kept equal to the server id. A change here is not audited,
            // but it marks the integrator driver for download and requests a parameter download.
            if (CoreHWDevice.getEventRecipientDeviceID(session) != serverId)
            {
                CoreNode alarmRec = session.getExpectedNode("/trees/config/system/event_recipient_instance");
                alarmRec.asInteger().setValue(serverId);
                needsParamDownload = true;
                try
                {
                    // A failure to mark the driver is logged and does not stop the id changes.
                    DownloadServiceUtility.markForDownload(ivui.getDriver(), true, false, true, false);
                } catch (DownloadIllegalOperationException e)
                {
                    String msg = "Cannot mark ivui driver for paramter download, this shouldn't happen.";
                    CJProduct.logFault(msg, e);
                }
            }

            // A new integrator device number needs both a connection restart and a parameter
            // download.
            if (ivui.getDeviceNumber() != ivuId)
            {
                auditlog.addDetail("The Gateway BACNet Device Id was changed from "
                        + ivui.getDeviceNumber()
                        + " to "
                        + Integer.toString(ivuId)
                        + ".");
                ivui.setDeviceNumber(ivuId);

                resetConnection = true;
                needsParamDownload = true;
            }
            // The commit is unconditional, even when nothing differed.
            session.commit();
        } finally
        {
            if (auditlog != null) auditlog.close();
            if (session != null) session.close();
        }

        // The restart and the downloads run only after the session is committed and closed, and
        // restartIntegratorConnection opens a fresh session, so both see the new ids.
        if (resetConnection)
            restartIntegratorConnection();

        if (needsParamDownload)
        {
            // The task rule is built with all four flags set.
            String rule = DownloadServiceUtility.buildTaskString(true, true, true, true);
            DownloadService.startDownloadTasks(null, rule, null, null);
        }
    }

    /**
     * Restarts the IVUI connection.
     *
     * @throws ConnectionException error
     */
    private static void restartIntegratorConnection() throws ConnectionException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreHWDevice ivui = getIntegrator(session);
            // The connection is resolved from the device's connection point through
            // ConnectionManager.
            CoreNode connectionPoint = ivui.findMyConnectionPoint();
            Connection conn = ConnectionManager.getConnection(connectionPoint);
            // Only a running connection is stopped and started again, with a 500 argument to stop.
            if (conn.getState() != Connection.STOPPED)
            {
                conn.stop(500);
                conn.start(false);
            }
        } catch (CoreDatabaseException e)
        {
            String msg = "Connection failed to restart. Reason: " + e.getMessage();
            throw new ConnectionException(msg, e);
        }  finally
        {
            if (session != null) session.close();
        }
    }

    /**
     * A private constructor keeps the class static-only.
     */
    private CvuUtility()
    {
    }
}
