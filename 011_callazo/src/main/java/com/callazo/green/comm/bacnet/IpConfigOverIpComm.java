/*
 * Changes a remote device's IP address, gateway, subnet mask and UDP port by sending text commands
 * built by NetworkEapiProtocol inside BACnet private transfer requests over BACnet/IP.
 * Construction either reuses a supplied client service or opens its own IPConnection and client,
 * then registers this object as the consumer for private transfer service 2 so that process()
 * receives the device's replies. Each command goes through sendCommand and send: send binds the
 * target device id to the current address and port, posts an asynchronous request, and blocks in
 * pollForReceivedData until process stores a matching reply or the wait times out. IpConfigHelper
 * then checks the reply's checksum and errors. Setters that move the device record the post-reset
 * address and port, reset the device when the helper asks for it, and only then switch the current
 * endpoint, so later commands reach the device at its new place.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

/**
 * IP configuration of a device, sent over BACnet/IP
 */
public class IpConfigOverIpComm implements IPTServiceConsumer
{
    private static final CJTrace trace = new CJTrace(IpConfigOverIpComm.class);

    // Received packet handling
    private volatile String receivedData = null;
    /**
     * Set by process after it stores receivedData, cleared by send before each request, so
     * pollForReceivedData can return at once when the reply arrived before it started waiting.
     */
    private volatile boolean ready = false;                         // Set true when receivedData is ready
    /**
     * Monitor that process notifies on and pollForReceivedData waits on; receivedData and ready
     * are changed under it on the receiving side.
     */
    private final Object lock = new Object();

    private final int NETWORK = 0;                                  // Network number used for address bindings
    /**
     * Device instance given to the local BACnetDeviceSpec, which is created only when no database
     * is used.
     */
    private final int SERVER_DEVICE_ID = -1;
    /**
     * Private transfer service number used to register as consumer, to address every request, and
     * as the value getServiceNumber reports.
     */
    private final int SERVICENUMBER_2 = 2;

    /**
     * Device id in "<network>:<address>" form, turned into a number by BACnet.stringToInt on every
     * send; both constructors without a database pass "8:0".
     */
    private String targetDeviceId;
    /**
     * True only through the Service constructor; when false, initialize opens its own connection
     * and takes the client from it.
     */
    private boolean usingDatabase = false;

	/**
	 * Only set when no database is used; shutdown disconnects it and sets it to null.
	 */
	private ConnectionBase cnx;
	private AddressBindingTable addrBinding;
	private BACnetDevice device;
    private NetworkEapiProtocol networkEapiProtocol;
	private Service client;
    private IpConfigHelper commHelper;

    // Modified when the device's IP address or port is changed
    private String currentDeviceIpAddr;
    private int currentDeviceIpPort;

    /**
     * Endpoint where the device is expected to answer once a pending reset completes;
     * checkSystemStatus polls this pair, while send always uses the current pair.
     */
    private String deviceIpAddrAfterReset;
    private int deviceIpPortAfterReset;

    /**
     * Optional local connection parameters; when null, initialize builds them from product
     * properties.
     */
    private IPConnection.IPConnectionParameters ipConnPars;

    /**
     * Uses the given local connection parameters, no database, and device id "8:0".
     */
    protected IpConfigOverIpComm (IPConnection.IPConnectionParameters serverIpPars,
                                 String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
    {
        this(false, null, targetDeviceIpAddr, targetDeviceIpPort, "8:0", serverIpPars);
    }

    /**
     *  targetDeviceIpAddr = either the IP address of the target IP device or the IP address of the IP router through which the target device is to be accessed
     *  targetDeviceIpPort = either the IP port number of the target IP device or the IP port number of the IP router through which the target device is to be accessed
     *  the client's IPConnectionParameters are taken from the ipconfigoverip.address and ipconfigoverip.subnet product properties
     */
    protected IpConfigOverIpComm (String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
    {
        this(false, null, targetDeviceIpAddr, targetDeviceIpPort, "8:0", null);
    }

    /**
     * @param service = client service used to send the requests
     * @param targetDeviceIpAddr = either the IP address of the target IP device or the IP address of the IP router through which the target device is to be accessed
     * @param targetDeviceIpPort = either the IP port number of the target IP device or the IP port number of the IP router through which the target device is to be accessed
     * @param targetDeviceId = device id of the target IP device, must be given as <network>:<address>
     * @throws CJException describes immediately detected problems
     */
    protected IpConfigOverIpComm (Service service, String targetDeviceIpAddr,
            int targetDeviceIpPort, String targetDeviceId) throws CJException
    {
        this(true, service, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId, null);
    }

    /**
     * Fields must be assigned before initialize runs, because it reads usingDatabase, ipConnPars
     * and currentDeviceIpPort. The current and after-reset endpoints both start at the target
     * values.
     */
    private IpConfigOverIpComm (boolean usingDatabase, Service service, String targetDeviceIpAddr,
            int targetDeviceIpPort, String targetDeviceId, IPConnection.IPConnectionParameters serverIpPars) throws CJException
    {
        this.usingDatabase = usingDatabase;
        this.client = service;
        this.targetDeviceId = targetDeviceId;
        
        currentDeviceIpAddr = targetDeviceIpAddr;
        deviceIpAddrAfterReset = targetDeviceIpAddr;

        currentDeviceIpPort = targetDeviceIpPort;
        deviceIpPortAfterReset = targetDeviceIpPort;

        networkEapiProtocol = new NetworkEapiProtocol(targetDeviceIpAddr);
        commHelper = new IpConfigHelper();
        ipConnPars = serverIpPars;
        initialize();
    }

    /**
     * Opens an own connection when no database is used. Afterwards, in either case, it registers
     * this object as the service 2 consumer on the client's device, so client must already be set:
     * either the supplied service or the one taken from the new connection.
     */
    private void initialize() throws CJException
    {
        try
        {
            // Without the database, an own IP connection and client are created here
            if (!usingDatabase)
            {
                IPConnection.IPConnectionParameters connPars;
                if (ipConnPars != null)
                    connPars = ipConnPars;
                else
                {
                    String ipstr = CJProduct.getProperty("ipconfigoverip.address", "");
                    String ipsubnet = CJProduct.getProperty("ipconfigoverip.subnet", "255.255.0.0");
                    connPars = new IPConnection.IPConnectionParameters(ipstr, ipsubnet, currentDeviceIpPort);
                }
                cnx = new IPConnection(connPars);
                // Starts with an empty binding table on network 0; send and checkSystemStatus add
                // their bindings to the client's table.
                addrBinding = new AddressBindingTable(0, null);
                device = new BACnetDeviceSpec(SERVER_DEVICE_ID, "Simple IP Device", 24, addrBinding);
                cnx.setDevice(device);
                // The connection must be connected before getClient is called.
                cnx.connect();
                client = cnx.getClient();
            }
        }
        catch (CJException e)
        {
            String msg = "Failed to initialize IP communications.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);

            // Releases any partly opened connection before the exception is rethrown with the
            // extra message appended.
            shutdown();
            e.appendToMessage(msg);
            throw e;
        }

        ((BACnetClientRequestProcessor)client.getRequestProcessor()).getProtocol().getDevice().addConsumer(SERVICENUMBER_2, this);
    }

    /**
     * Clears client even when it was supplied from outside, so this object cannot send again after
     * shutdown.
     */
    protected void shutdown()
    {
        if (trace.detail) trace.info("Closing connection.");

        if (cnx != null)
        {
            cnx.disconnect();
            cnx = null;
        }

        client = null;
        device = null;
        addrBinding = null;
        if (trace.detail) trace.info("Connection closed.");
    }

    /**
     * Sends four SET commands in order. Each reply is checked, so a failure stops the remaining
     * commands and leaves the endpoint fields unchanged.
     */
    protected void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException
    {
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_IP_ADDRESS, newIpAddr);
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, newGatewayIpAddr);
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_SUBNET_MASK, newSubnetMask);
        String portNumberStr = Integer.toString(newBacnetPortNumber);
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_UDP_PORT, portNumberStr);

        // These values are what checkSystemStatus contacts while waiting for the reset to finish.
        deviceIpAddrAfterReset = newIpAddr;
        deviceIpPortAfterReset = newBacnetPortNumber;

        // Resets only when the helper has flagged it; resetDevice clears the flag on success.
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }

        // The protocol target and the current endpoint switch only after the reset succeeded or
        // was not needed; if resetDevice throws, the old endpoint stays current.
        networkEapiProtocol.setTargetDeviceIpAddress(deviceIpAddrAfterReset);

        currentDeviceIpAddr = deviceIpAddrAfterReset;
        currentDeviceIpPort = deviceIpPortAfterReset;
    }

    protected String[] getIpConfiguration() throws CJException
    {
        // Order is address, gateway, subnet mask, port, each fetched by its own GET round trip.
        String[] result = new String[4];
        result[0] = getIp();
        result[1] = getGatewayIp();
        result[2] = getIpSubnetMask();
        result[3] = Integer.toString(getBacnetPortNumber());

        return result;
    }

    /**
     * Same sequence as setIpConfiguration for the address alone; the port fields are left as they
     * are.
     */
    protected void setIp(String newIpAddr) throws CJException
    {
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_IP_ADDRESS, newIpAddr);

        deviceIpAddrAfterReset = newIpAddr;

        if (commHelper.getResetRequired())
        {
            resetDevice();
        }

        networkEapiProtocol.setTargetDeviceIpAddress(deviceIpAddrAfterReset);

        currentDeviceIpAddr = deviceIpAddrAfterReset;
    }

    protected String getIp() throws CJException
    {
        String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_IP_ADDRESS);
        return commHelper.extractIpAddress(response);
    }

    /**
     * Gateway and mask changes do not move the device's endpoint, so only a possible reset
     * follows.
     */
    protected void setGatewayIp(String newGatewayIpAddr) throws CJException
    {
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, newGatewayIpAddr);

        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String getGatewayIp() throws CJException
    {
        String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY);
        return commHelper.extractIpAddress(response);
    }

    protected void setIpSubnetMask(String newSubnetMask) throws CJException
    {
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_SUBNET_MASK, newSubnetMask);

        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String getIpSubnetMask() throws CJException
    {
        String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_SUBNET_MASK);
        // The mask comes back in dotted form, so the same extraction as for addresses is used.
        return commHelper.extractIpAddress(response);
    }

    protected void setBacnetPortNumber(int newPortNumber) throws CJException
    {
        String portNumberStr = Integer.toString(newPortNumber);
        sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_UDP_PORT, portNumberStr);
        deviceIpPortAfterReset = newPortNumber;

        if (commHelper.getResetRequired())
        {
            resetDevice();
        }

        currentDeviceIpPort = deviceIpPortAfterReset;
    }

    protected int getBacnetPortNumber() throws CJException
    {
        String response = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_UDP_PORT);

        // The port reply goes through the same extraction; Integer.parseInt throws
        // NumberFormatException if the result is not numeric.
        return Integer.parseInt(commHelper.extractIpAddress(response));
    }

    /**
     * Sends RESET with no data, then requires checkSystemStatus to return 0 within three attempts.
     * On failure it throws and leaves the reset-required flag set.
     */
    protected void resetDevice() throws CJException
    {
        sendCommand(NetworkEapiProtocol.COMMAND_RESET, NetworkEapiProtocol.VAR_EMPTY);

        if (!waitForOperational())
        {
            String msg = "Module did not become operational after reset.  Consider increasing timeout value.";
            trace.error(msg);
            CJProduct.logFault(msg);
            throw new CJException(msg);
        }

        commHelper.setResetRequired(false);
    }

    /**
     * Sends a command over IP and checks the response
     */
    private String sendCommand(int cmd_type, int variable_name, String data) throws CJException
    {
        String command = networkEapiProtocol.buildCommand(cmd_type, variable_name, data);
        if (trace.detail) trace.info("Command built: " + command);
        String packet = networkEapiProtocol.buildPacket(command);
        if (trace.detail) trace.info("Packet built: " + packet);

        String response = send(packet);
        if (trace.detail) trace.info("Packet sent");

        // The checksum is verified before the error check, so error parsing only sees intact
        // replies.
        if (!commHelper.doesDataMatchChecksum(response))
        {
            throw new CJException(ErrorNumber.CHECKSUM_MISMATCH_ERROR,
                    "Checksums do not match. Response: " + response);
        }

        // hasErrors gets the command type and variable so it can judge the reply against the
        // request; getErrorMessage then reads what hasErrors recorded.
        if (commHelper.hasErrors(cmd_type, variable_name, response))
        {
            throw new CJException(commHelper.getErrorMessage());
        }

        return response;
    }

    /**
     * Sends a command without data over IP and checks the response
     */
    private String sendCommand(int cmd_type, int variable_name) throws CJException
    {
        return sendCommand(cmd_type, variable_name, null);
    }

    /**
     * Sends the packet as a private transfer request and waits for the response
     */
    private String send(String packet) throws CJException
    {
        String response;
        try
        {
            // The packet text is encoded as one octet string into a 200-byte ASN buffer.
            ASNBuffer octetBuffer = new ASNBuffer(200);
            octetBuffer.encodeOctetStringFromString(-1, packet);

            // The MAC is rebuilt from the current endpoint on every call, and the binding below is
            // re-added each time, so requests follow a changed address or port.
            byte[] mac = CJCommUtility.parseMacAddressString(
                    currentDeviceIpAddr, MediaType.BACNET_IP, currentDeviceIpPort);
            int ndevid = BACnet.stringToInt(targetDeviceId);
            BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(NETWORK, mac),
                    3, 3, 24);
            ((BACnetClientRequestProcessor)client.getRequestProcessor()).getProtocol().getDevice().getAddressBindingTable().addAddressBinding(binding, false);

            final boolean UNCONFIRMED = false;
            BACnetPTContainer container = new BACnetPTContainer(targetDeviceId, SERVICENUMBER_2, octetBuffer, false);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, CJServiceRequest.PRIORITY_NORMAL, container, null);

            // Cleared before posting so that a ready flag left over from an earlier reply is not
            // taken as this request's reply.
            ready = false;
            client.putAsyncRequest(request);
            // Blocks until process delivers a matching reply or the wait in pollForReceivedData
            // times out.
            response = pollForReceivedData();
        }
        catch(CommException ce)
        {
            String msg = "Cannot encode the message.  Notify Core Team.";
            CJProduct.logFault(msg, ce);
            if (trace.general) trace.error(msg, ce);
            throw new CJException(ErrorNumber.BAD_SERVICE_REQUEST, msg, ce);
        }
        catch(CJServiceException se)
        {
            String msg = "Cannot communicate with field.  The client service is not running.";
            CJProduct.logFault(msg, se);
            if (trace.general) trace.error(msg, se);
            throw new CJException(ErrorNumber.CLIENT_SERVICE_NOT_RUNNING_ERROR, msg, se);
        }

        // Null means the wait timed out or was interrupted.
        if (response == null)
        {
            String msg = "No response after sending packet" + packet + ".  " +
                    "Verify: 1. device power; 2. good physical connection; and 3. driver supports remote management of IP configuration.";
            if (trace.general) trace.error(msg);
            throw new CJException(ErrorNumber.NO_RESPONSE, msg);
        }

        return response;
    }

    // Implementation of IPTServiceConsumer
    public boolean useDeadList()
    {
        return false;
    }

    public int getServiceNumber()
    {
        return SERVICENUMBER_2;
    }

    /**
     * Give access to the protocol builder and the reply helper.
     */
    protected NetworkEapiProtocol getProtocol(){return networkEapiProtocol;}
    protected IpConfigHelper getCommHelper(){return commHelper;}

    /**
     * Implementation of IPTServiceConsumer; stores the received data and wakes up the waiting sender
     * @param packet
     */
    public void process(BACnetPacket packet)
    {
        try
        {
            synchronized (lock)
            {
                    // ISO 8859-1 maps each byte to exactly one char, so the reply keeps its byte
                    // length; any reply not yet read is overwritten.
                    receivedData = new String(packet.getBuffer().getData(), "8859_1");
                    if (trace.detail) trace.info("Response: " + receivedData);

                    // ready is set and waiters are woken while holding the lock, so a waiter sees
                    // the stored data when it wakes.
                    ready = true;
                    lock.notifyAll();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Wrapped in an unchecked exception because process cannot throw checked ones.
            throw new CJRuntimeException("Unsupported character set", e);
        }
    }

    /**
     * Waits a limited time for a response to method send; received data that is not the response to the active request is dropped
     * @return String returns the response String or null if timed out or interrupted
     */
    private String pollForReceivedData()
    {
        // The timer is only checked between waits, and one wait can last up to 20 seconds. With no
        // reply at all, the method returns after the first 20-second wait, once the 10-second
        // timer has expired.
        final int timeout = 10;
        // Fast path without the lock when the reply was stored before polling began.
        if (ready)
        {
            String response = receivedData;
            receivedData = null;
            return response;
        }
        synchronized(lock)
        {
            CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
            try
            {
                while (!timer.expired() && receivedData == null)
                {
                    if (trace.detail) trace.info("Entering wait for response.");
                    if (!ready) lock.wait(20000L);
                    if (trace.detail) trace.info("Leaving wait for response with receivedData: " + receivedData);

                    // If we've already found our acknowledgement or a good response, let's go
                    if (receivedData != null && receivedData.indexOf(">") != -1 &&
                            commHelper.isResponseForActiveRequest(receivedData, networkEapiProtocol))
                    {
                        break;
                    }

                    // Received data is not ours; drop it and keep waiting
                    if (receivedData != null)
                    {
                        receivedData = null;
                        ready = false;
                    }
                }
            }
            catch (InterruptedException e)
            {
                String msg = "'wait' was interrupted unexpectedly.";
                if (trace.general) trace.error(msg, e);
                CJProduct.logFault(msg);
            }
            // Null here means no matching reply arrived before the timer expired or the wait was
            // interrupted.
            final String response = receivedData;
            receivedData = null;
            return response;
        }
    }

    // Checks the system status at most 3 times
    private boolean waitForOperational() throws CJException
    {
        // Each attempt is a confirmed read with its own retries; after a failed attempt, the
        // client's dead list is cleared so the next attempt can reach the device again.
        for (int i = 0; i < 3; ++i)
        {
            try
            {
                if (0 == checkSystemStatus())
                {
                    if (trace.detail) trace.info("Device now operational");
                    return true;
                }
            }
            catch (CJException e)
            {
                // Exceptions, including timeouts while the device restarts, count as not yet
                // operational rather than as failure.
                if (trace.detail) trace.info("Waiting for device to become operational.");
            }
            ((BACnetClientRequestProcessor)client.getRequestProcessor()).clearAllDead();
        }
        return false;    // If we got this far, the device never reported being operational
    }

    // Returns 0 when the device reports it is operational
    protected int checkSystemStatus() throws CJException
    {
        // Fixed device id "8:1", bound to the after-reset endpoint, so polling reaches the device
        // at the place it will use after the reset.
        String dummyDevId = "8:1";
        byte[] mac = CJCommUtility.parseMacAddressString(deviceIpAddrAfterReset, MediaType.BACNET_IP,
                deviceIpPortAfterReset);
        int ndevid = BACnet.stringToInt(dummyDevId);
        BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(NETWORK, mac));
        ((BACnetClientRequestProcessor)client.getRequestProcessor()).getProtocol().getDevice().getAddressBindingTable().addAddressBinding(binding, false);

        BACnetPropertyContainer container = new BACnetPropertyContainer(dummyDevId, "8:-1", 112, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try
        {
            ((BACnetClientRequestProcessor)client.getRequestProcessor()).getProtocol().confirmedRequestTimeout =
                    new CJNamedIntValue("timeout", 6000);           // 6000 msec = 6 sec
            ((BACnetClientRequestProcessor)client.getRequestProcessor()).getProtocol().confirmedClientRetries =
                    new CJNamedIntValue("retries", 5);
            // Waits up to 30 seconds for the read and throws on error or timeout.
            client.doSyncRequest(request, new CJNamedIntValue("timeout", 30000));   // Throws CJException if error (including timeout)
        }
        catch(CJException e)
        {
            e.addInfo("Failed to check system status of " + dummyDevId);
            throw e;
        }

        // After the synchronous request, the value is read from the request's container buffer:
        // first as enumerated, then as unsigned if that fails.
        ASNBuffer buffer = (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
        int nvalue;
        try {
            nvalue = buffer.decodeEnumerated(-1);   // return the actual value, which can be 0 or more
        } catch (CJException e) {
            nvalue = buffer.decodeUnsigned(-1);
        }
        return nvalue;
    }
}
