/*
 * Keeps the static registry of configured modems together with the shared serial-port helpers.
 * initialize reads each child of the modem configuration node into a Modem keyed by the node's
 * full path. getModemObject, getModemForDialOut and getModemAtPort need that pool and fail when it
 * is absent. Connections registered with addToConnectionMap can be found by port through
 * getConnForPortId, which Modem uses to take over a busy port. initializeSerialPort opens ports
 * with one fixed set of line settings.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

public class ModemManager
{
    private static final CJTrace trace = new CJTrace(ModemManager.class);

    /**
     * Null until initialize runs and again after shutdown; initialized() tests exactly this.
     */
    private static Map modemPool;

    /**
     * Reads the dialprefix, resetstring and portname children plus the display-name attribute. A
     * missing child is reported as a ModemException carrying the lookup message. dialInOnly stays
     * false and no hangup string is set.
     */
    private static Modem createModemFromCoreNode(CoreNode modemNode)
            throws ModemException
    {
        try
        {
            String dialPrefix = modemNode.getChild("dialprefix").getValueString();
            String resetString = modemNode.getChild("resetstring").getValueString();
            String portName = modemNode.getChild("portname").getValueString();
            String description = modemNode.getAttribute(CoreNodeConstants.DISPLAY_NAME);
            String refName = modemNode.getReferenceName();

            Modem modem;
            modem = new Modem(resetString,dialPrefix);
            modem.setModemName(refName);
            modem.setPortName(portName);
            modem.setDescription(description);
            return modem;
        }
        catch(CoreNotFoundException e)
        {
            if(trace.general) trace.error("Cannot find modem parameters :",
                e);
            throw new ModemException(e.getMessage());
        }
    }

    public static boolean initialized()
    {
        return modemPool != null;
    }

    /**
     * Loads the pool once, and later calls return immediately. The map is created before loading,
     * so if the database read fails partway the pool keeps the modems added so far and still
     * counts as initialized; the error is only logged. The session is closed whenever one was
     * opened.
     */
    public static void initialize()
    {
        if(initialized())
            return;

        modemPool = new HashMap();

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            if(trace.general) trace.info("Initializing the modem pool");

            CoreNode modemList = session.getRoot().
                evalToNode("/trees/config/modemconfiguration");
            List modems = modemList.getChildren();

            for (Iterator it = modems.iterator(); it.hasNext();)
            {
                CoreNode modemNode = (CoreNode) it.next();
                Modem modem = createModemFromCoreNode(modemNode);
                if(trace.detail) trace.info("Adding " + modem +
                    " to modem pool");
                // Keyed by full path so that getModemObject can find the modem from the same
                // configuration node.
                modemPool.put(modemNode.getFullPath(), modem);
            }
        }
        catch(CJException e)
        {
            String msg = "Database exception while initializing modem pool:" + e;
            ErrorManager.logError(ErrorNumber.MODEM_ERROR, msg);
            if(trace.general) trace.error(msg, e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }

    /**
     * Drops every modem and reloads from the database. Modem objects handed out earlier are no
     * longer in the pool.
     */
    public static void resetModemPool()
    {
        if(trace.detail) trace.info("Resetting modem pool");
        if(initialized())
        {
            modemPool.clear();
            modemPool = null;
        }
        initialize();
    }

    public static void shutdown()
    {
        if(trace.detail) trace.info("Shutting down ModemManager");
        if(initialized())
        {
            modemPool.clear();
            modemPool = null;
        }
    }

    /**
     * Throws CoreDatabaseException both when the pool is absent and when no modem is registered
     * under the node's full path.
     */
    public static Modem getModemObject(CoreNode node)
        throws CoreDatabaseException
    {
        if(!initialized())
            throw new CoreDatabaseException("ModemManager has not been initialized");

        Modem modem = (Modem)modemPool.get(node.getFullPath());
        if(modem != null)
            return modem;
        String msg = "Requested modem was not found in database.";
        throw new CoreDatabaseException(msg);
    }

    /**
     * Returns an empty iterator instead of failing when the pool is absent; otherwise it iterates
     * over the live map values.
     */
    public static Iterator getAllModems()
    {
        if(initialized())
            return modemPool.values().iterator();
        else
            return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Picks a modem for dialing and marks it CONNECTING before returning, all under a class-wide
     * lock, so concurrent callers here cannot receive the same idle modem. Dial-in-only modems and
     * modems that are not idle are skipped. An idle modem with a free port wins at once. Otherwise
     * the last idle modem found on an owned port is returned, and Modem.initializeSerialPort later
     * tries to take over that port. Map order is unspecified, so which of several equal modems
     * wins is not fixed.
     */
    static synchronized Modem getModemForDialOut() throws ModemNotAvailableException
    {
        if(!initialized())
            throw new ModemNotAvailableException("ModemManager has not been initialized");
        Modem modemOnBusyPort = null;

        if(trace.general) trace.info("Finding a modem for dial out");
        for(Iterator it = modemPool.values().iterator(); it.hasNext();)
        {
            Modem aModem = (Modem) it.next();
            if(trace.detail) trace.info("Checking " + aModem.getDescription());
            if(aModem.isDialInOnly())
                continue;
            if(aModem.getState() == Modem.NOT_CONNECTED)
            {
                try
                {
                    CommPortIdentifier comId = aModem.getCommPortId();
                    if(!comId.isCurrentlyOwned())
                    {
                        if(trace.general)
                            trace.info("Found modem " +aModem.getDescription());
                        aModem.setState(Modem.CONNECTING);

                        return aModem;
                    }
                    else
                    {
                        // Only the last such modem is kept as the fallback.
                        modemOnBusyPort = aModem;
                    }
                }
                catch (ConnectionException e)
                {
                    // A modem whose port name cannot be resolved is logged and skipped, and the
                    // search continues.
                    String msg = "CommPortIdentifier not found for modem :" +
                        aModem;
                    ErrorManager.logError(ErrorNumber.MODEM_ERROR,
                        msg);
                    if(trace.general) trace.error(msg, e);
                }
            }
        }
        if(modemOnBusyPort != null)
        {
            if(trace.general) trace.info("Found modem " +  modemOnBusyPort.getDescription()
                + "on a busy port");
            modemOnBusyPort.setState(Modem.CONNECTING);
            return modemOnBusyPort;
        }

        String msg = "A Modem is not available for DialOut connection.";
        throw new ModemNotAvailableException(msg);
    }

    /**
     * Matches modems by port name ignoring case and returns the first match in map order. If none
     * matches, it logs a MODEM_ERROR and throws.
     */
    static Modem getModemAtPort(SerialPort port)
    {
        if(!initialized())
            throw new CJRuntimeException("ModemManager has not been initialized");
        for(Iterator it = modemPool.values().iterator(); it.hasNext();)
        {
            Modem aModem = (Modem) it.next();
            if(aModem.getPortName().equalsIgnoreCase(port.getName()))
            {
                return aModem;
            }
        }
        String msg = "Modem not found at serial port :" + port.getName();
        ErrorManager.logError(ErrorNumber.MODEM_ERROR, msg);
        throw new CJRuntimeException(msg);
    }

    /**
     * Opens portName for the owner name connName at 115200 baud, 8 data bits, 1 stop bit and no
     * parity. open waits up to 2000 ms for the port, and the 2000 ms receive timeout bounds each
     * Modem.readResponse call. Any failure becomes a CJRuntimeException that carries the message
     * text.
     */
    static SerialPort initializeSerialPort(String portName, String connName)
    {
        if(trace.general) trace.info("Initializing Serial Port");
        int baudRate=115200;
        int dataBits=8;
        int stopBits=SerialPort.STOPBITS_1;
        int parity=SerialPort.PARITY_NONE;
        SerialPort serialPort;

        try
        {
            CommPortIdentifier portId = Modem.getCommPortIdHelper(portName);
            serialPort = (SerialPort)portId.open(connName,2000);
            serialPort.setSerialPortParams(baudRate,dataBits,stopBits,parity);
            if(trace.general) trace.info("Opened connection to port :" + portId.getName());
            serialPort.enableReceiveTimeout(2000);
            return serialPort;
        }
        catch(Throwable  e)
        {
            String msg = "Could not initialize serial port " + portName + ". " +
                e.getMessage();
            if(trace.general) trace.error(msg, e);
            throw new CJRuntimeException(msg);
        }
    }

    /**
     * Maps a CommPortIdentifier to the connection registered for it; a later registration under
     * the same key replaces the earlier one.
     */
    private static Map connectionMap = new HashMap();

    /**
     * Resolves portName to its identifier and records conn under it. An unknown port name is
     * logged and rethrown as an unchecked exception.
     */
    static void addToConnectionMap(Connection conn, String portName)
    {
        if(trace.general) trace.info("Initializing Serial Port");
        try
        {
            CommPortIdentifier portId = Modem.getCommPortIdHelper(portName);
            connectionMap.put(portId, conn);

        }
        catch (ConnectionException e)
        {
            String msg = "Could not get portId from Name " + e.toString();
            if(trace.general) trace.error(msg, e);
            ErrorManager.logError(ErrorNumber.SERIAL_PORT_ERROR,
                msg + e);
            throw new CJRuntimeException(msg);
        }
    }


    /**
     * Returns null when no connection has been registered for the port, and
     * Modem.initializeSerialPort then treats the port as used by some other owner.
     */
    public static Connection getConnForPortId(CommPortIdentifier portId)
    {
        return (Connection)connectionMap.get(portId);
    }
}
