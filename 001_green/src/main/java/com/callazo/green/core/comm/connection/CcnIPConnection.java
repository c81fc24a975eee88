/*
 * Runs a CCN protocol connection over UDP/IP to a gateway. loadConfiguration reads the local IP
 * address, port, element number and gateway address from the configuration node, and
 * initializeServices builds the data link, protocol and client service from them. protocolConnect
 * registers the local and gateway address bindings, starts the client service, launches one
 * background registration thread and waits up to 120 seconds for the state to become CONNECTED.
 * The registration thread repeatedly binds routes with the gateway, waits for the routing table,
 * marks the connection CONNECTED and sleeps before rebinding. shutdownServices stops that thread
 * before it tears down the service and protocol.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDataLinkIP;
import com.callazo.green.comm.ccn.CcnProtocol;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class CcnIPConnection extends Connection implements IPSocketConnection
{
    private static final CJTrace trace = new CJTrace(CcnIPConnection.class);
    /**
     * UDP port appended to the resolved gateway address, and the value getPort reports; it is
     * separate from the configurable local port field.
     */
    private static final int OUT_PORT = 50005;

    private CcnClientService clientService;

    private CcnProtocol protocol;
    private byte[] ipAddress;
    /**
     * Default local port, passed with the node to ConnectionUtility.getPort in loadConfiguration.
     */
    private int port = 47812;
    /**
     * Element number of this node, cast to a byte wherever it is used, so 239 carries the bit
     * pattern 0xEF (signed value -17).
     */
    private int element = 239;
    private String gatewayAddress;

    /**
     * Volatile because interruptConnect sets it from another thread while protocolConnect polls
     * it.
     */
    private volatile boolean abortWaitOnConnect;

    /**
     * Created in protocolConnect only while null, and set back to null by shutdownServices so the
     * next connect starts a fresh thread.
     */
    private RegistrationThread registerThread;

    /**
     * Keeps the gateway registration alive for the life of the services, restarting the client
     * service and rebinding after any failure.
     */
    private class RegistrationThread extends Thread
    {
        /**
         * Cleared by shutdownServices; checked at the top of each loop pass, including after each
         * continue.
         */
        volatile boolean shouldRun = true;

        RegistrationThread()
        {
            super("CCN Gateway Registrator");
        }

        @Override
        public void run()
        {
            // One timer is reused across passes and reset before each routing-table wait.
            CJSecondsTimer registerTimer = new CJSecondsTimer();

            try
            {
                while (shouldRun)
                {
                    // start the service if it is not running (state 1 = started)
                    if (clientService.getServiceState() != 1)
                    {
                        try
                        {
                            if (trace.detail)
                                trace.info("Starting client service");

                            startService("Client", clientService);

                            if (trace.verbose)
                                trace.info("Client service started successfully");
                        }
                        catch (ConnectionInitializationException e)
                        {
                            if (trace.on)
                                trace.error("Error starting client service", e);

                            // couldn't connect, so set state to failed and try again
                            setState(CONNECTION_FAILED);
                            // The half-started service is stopped so the next pass starts it again
                            // from scratch.
                            stopService("Client");

                            // sleep for a bit
                            Thread.sleep(1000);
                            continue;
                        }
                    }

                    if (trace.general)
                        trace.info("Starting route binding");

                    // register with gateway (1 = bind)
                    try
                    {
                        if (trace.detail)
                            trace.info("Beginning registration with gateway");

                        clientService.serviceTransferBindings(1);

                        if (trace.verbose)
                            trace.info("Successfully registered with gateway");
                    }
                    catch (CJException e)
                    {
                        if (trace.on)
                            trace.error("Error registering with gateway", e);

                        CommEnvironment.writeCcnDebugError("Error during route table bind. ", e);

                        // On a bind failure the connection is torn down and marked failed, and the
                        // loop retries at once, without the one-second pause used when the service
                        // fails to start.
                        disconnect(null, true);
                        ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                        setState(CONNECTION_FAILED);
                        continue;
                    }

                    // We don't use the normal timeout value here.  We are in the registration thread, so we want
                    // to wait a full five minutes
                    registerTimer.set(300);

                    // if we don't get the routing table, cycle the connection again
                    if (!clientService.waitForRoutingTable())
                    {
                        if (trace.on)
                            trace.error("Did not receive routing table in expected time");

                        disconnect(null, true);
                        ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                        setState(CONNECTION_FAILED);
                        continue;
                    }

                    if (trace.verbose)
                        trace.info("Received routing table from gateway");

                    /*
                     * If we've successfully received the routing tables, then we are connected, so set state
                     * to connected unless we already are connected.
                     */
                    if (CcnIPConnection.this.getState() != CONNECTED)
                    {
                        // Only a transition into CONNECTED registers with the check timer list, so
                        // periodic rebinds on a live connection do not register again.
                        ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                        setState(CONNECTED);
                    }

                    // The timer was set before the routing-table wait, so that wait counts toward
                    // the 300 seconds and only the remainder is slept.
                    if (trace.verbose)
                        trace.info("Sleeping " + registerTimer.remaining() + " seconds before beginning again");

                    // Now wait until we have to register again.
                    registerTimer.sleepUntilExpired();
                }
            }
            catch (InterruptedException e)
            {
                // someone has asked us to interrupt the thread
                // just allow this to cause termination of thread
            }
        }
    }

    public CcnIPConnection(CoreNode connNode)
    {
        super(connNode);
    }

    @Override
    public CJService getClientService()
    {
        return clientService;
    }

    @Override
    public CJService getServerService()
    {
        // This connection only acts as a client, so callers must not ask for a server service.
        throw new UnsupportedOperationException("CCN/IP Connection doesn't have a server service");
    }


    /**
     * Must override this with something that returns <b>true</b> to enforce calls to
     * check the status of this connection.
     *
     * @return true if this connection is actively monitored, or false
     */
    @Override
    protected boolean isMonitored()
    {
        return true;
    }

    @Override
    public boolean needsTimeSyncOnConnect()
    {
        return false;
    }

    @Override
    public List getStatistics()
    {
        // protocol is null before initializeServices and after shutdownServices, so the base class
        // statistics are used then.
        if (protocol == null)
            return (super.getStatistics());
        return (protocol.getStatistics());
    }

    public int getPort()
    {
        // Returns the fixed gateway UDP port, not the configured local port.
        return OUT_PORT;
    }

    @Override
    protected void protocolConnect(UserSession user) throws ConnectionException
    {
        /*
         * We need to setup the address bindings here, before the client service is started.
         */
        CcnAddressBinding myAddress = new CcnAddressBinding((byte) element, protocol.getDataLink().getAddress().getMacAddress());

        // Gateway binding: element 0x00, with the gateway's IP bytes plus the UDP port in the
        // hardware-address slot.
        CcnAddressBinding destAddress;

        try
        {
            /*
             * Resolve the gateway address.
             */
            InetAddress iaddr = InetAddress.getByName(gatewayAddress);

            // Add the UDP port to the address.
            byte[] mac = CJCommUtility.addPortToIPAddress(iaddr.getAddress(), OUT_PORT);

            destAddress = new CcnAddressBinding((byte) 0x00, mac);
        }
        catch (UnknownHostException e)
        {
            String msg = "Could not find destination address.  Reason: ";

            if (trace.general)
                trace.error(msg, e);

            // An unresolvable gateway name aborts the connect before any binding is added or
            // service started.
            throw new ConnectionInitializationException(msg + e.getMessage());
        }

        protocol.addAddressBinding(myAddress);
        protocol.addAddressBinding(destAddress);

        try
        {
            // A service already running from an earlier connect is reused rather than restarted.
            if (clientService.getServiceState() != 1)
            {
                try
                {
                    startService("Client", clientService);
                }
                catch (ConnectionInitializationException e)
                {
                    stopService("Client");
                    throw new ConnectionException(e.getMessage(), e);
                }
            }
        }
        finally
        {
            // The finally block starts the registration thread even if the service failed to
            // start, so that thread keeps retrying the start in its own loop.
            if (registerThread == null)
            {
                registerThread = new RegistrationThread();
                registerThread.start();
            }
        }

        /*
         * Wait until connection is complete (is connected) or the connect function
         * has been interrupted.  We use a 2 minutes max total.
         */
        CJSecondsTimer timer = new CJSecondsTimer(120);
        // Calls waitForState with 100 repeatedly until CONNECTED is reached, interruptConnect is
        // called, or 120 seconds pass.
        while (!timer.expired())
            if (abortWaitOnConnect || waitForState(CONNECTED, 100) == CONNECTED)
            {
                // The flag is reset so a later connect is not aborted at once; an aborted wait
                // returns normally instead of throwing.
                abortWaitOnConnect = false;
                return;
            }

        // The registration thread keeps running after this timeout and may still reach CONNECTED
        // later.
        throw new ConnectionException("Did not receive routing table from gateway");
    }

    @Override
    protected void interruptConnect()
    {
        // Only ends the polling wait in protocolConnect; the registration thread is left alone.
        abortWaitOnConnect = true;
    }

    @Override
    protected void protocolDisconnect()
    {
        // Unbind errors are only written to the debug log so the disconnect can finish.
        try
        {
            // 0 = unbind
            clientService.serviceTransferBindings(0);
        }
        catch (CJException e)
        {
            CommEnvironment.writeCcnDebugError("Error during route table unbind. ", e);
        }
    }

    @Override
    protected int physicalConnect(UserSession user) throws ConnectionException
    {
        // No physical link step is needed for UDP, so this always reports 1.
        return 1;
    }

    @Override
    protected void physicalDisconnect()
    {
    }

    @Override
    protected void initializeServices()
    {
        // Services are built only once; later calls do nothing until shutdownServices clears
        // clientService.
        if (clientService == null)
        {
            clientService = new CcnClientService();

            try
            {
                // The data link uses the configured local IP address, port and element, so
                // loadConfiguration must have run first.
                CcnDataLinkIP dl = new CcnDataLinkIP(ipAddress, port, (byte) element);

                // Protocol timeout and retry count come from the connection's tuning parameters.
                protocol = new CcnProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES));
                protocol.start(dl, (byte) element);

                clientService.setProtocol(protocol);
            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";

                if (trace.general)
                    trace.error(msg, ce);

                // Rethrown unchecked because this override declares no checked exception.
                throw new CJRuntimeException(msg + ce.getMessage());
            }
        }
    }

    @Override
    protected void shutdownServices()
    {
        // The thread is stopped first so it cannot restart or rebind the service while teardown
        // runs.
        if (registerThread != null)
        {
            // trigger the registration thread to quit if its running
            registerThread.shouldRun = false;
            // The interrupt ends a sleep, interruptWaitForRoutingTable ends a routing-table wait,
            // and the second interrupt covers the thread moving into a sleep between the two.
            registerThread.interrupt();
            clientService.interruptWaitForRoutingTable();
            registerThread.interrupt();
            try
            {
                // join ensures the thread has fully exited before the service and protocol are
                // stopped below.
                registerThread.join();
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            registerThread = null;
        }

        if (clientService != null)
        {
            stopService("Client");
            if (protocol != null)
                protocol.stop();

            // Nulling both lets the next initializeServices build a fresh protocol stack.
            protocol = null;
            clientService = null;
        }
    }

    @Override
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException
    {
        // A missing IP address is rejected right after the port is read.
        ipAddress = ConnectionUtility.getIpAddress(connNode);
        port = ConnectionUtility.getPort(connNode, port);
        if (ipAddress == null)
            throw new ConnectionInitializationException("IP address for this connection could not be determined.");

        // The IP address is validated before the element and gateway address are read.
        ConnectionUtility.validateIPAddress(ipAddress);

        element = ConnectionUtility.getElement(connNode, element);

        // Get the address of the CCN gateway in use
        try
        {
            // A missing gateway_address child surfaces as CoreNotFoundException and becomes a
            // ConnectionInitializationException.
            CoreNode ipAddressNode = connNode.getChild("gateway_address");
            gatewayAddress = ipAddressNode.getValueString();
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionInitializationException("Gateway address for this connection could not be determined.");
        }
    }

    @Override
    public String getParamDescription()
    {
        // Reflects the current configuration values, including defaults when the node set none.
        String ipString = CJCommUtility.createIPAddressString(ipAddress);
        return "gatewayAddress=" + gatewayAddress + " ipAddress=" + ipString + " port=" + port + " element=" + element;
    }

    public String getGatewayAddress()
    {
        return gatewayAddress;
    }

    public int getGatewayElement() throws ConnectionInitializationException
    {
        // Only checks that services exist (between initializeServices and shutdownServices); the
        // gateway element itself comes from the client service.
        if (clientService == null)
            throw new ConnectionInitializationException("Connection must be connected to retrieve the gateway element number.");

        return clientService.getGatewayAddress();
    }
}
