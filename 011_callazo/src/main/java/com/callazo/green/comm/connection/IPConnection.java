/*
 * Starts a BACnet/IP protocol stack from a set of connection parameters and exposes it as a
 * connection with a state. connect moves the state to CONNECTING and registers a server service.
 * It then resolves a local address, builds the data link and starts a BACnetProtocol on it. Last,
 * it registers a client service whose request processors share that protocol. Any failure tears
 * down what was started and leaves the state at UNABLE_TO_CONNECT, while disconnect stops the
 * client service, the stack and the server service in that order.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;

public class IPConnection extends ConnectionBase
{
    private static final CJTrace trace = new CJTrace(IPConnection.class);

    /**
     * Set once by the constructor and read by getName, createIPAddress and initializeServices, so
     * the service names this connection registers depend on the configured port.
     */
    private IPConnectionParameters myConnPars;

    /**
     * Holds the settings the connection reads when it starts the stack; address and mask are kept
     * as text and converted on every getter call, so a bad string is only noticed when the stack
     * is being built.
     */
    public static class IPConnectionParameters
    {

        private int serviceTimeout = 100;
        /**
         * Port 47808 is the usual BACnet/IP port; the port is also part of getName, so connections
         * built with the same port produce the same service names.
         */
        private int port = 47808;
        private boolean logBindingConflicts = false;
        private boolean useStaticBindings = false;
        private String subnetMaskStr = "255.255.255.0";

        /**
         * Empty means no configured address: getIPAddress then returns null and createIPAddress
         * looks up a local address instead.
         */
        private String ipAddressStr = "";
        /**
         * Network number handed to protocol.start; stays 0 unless the four-argument constructor is
         * used.
         */
        private int network = 0;

        public IPConnectionParameters() {
        }

        public IPConnectionParameters(int port) {
            this.port = port;
        }

        public IPConnectionParameters(String ipAddress, String subnetMask, int port) {
            this(ipAddress, subnetMask, port, 0);
        }

        public IPConnectionParameters(String ipAddress, String subnetMask, int port, int network) {
            this.ipAddressStr = ipAddress;
            this.subnetMaskStr = subnetMask;
            this.port = port;
            this.network = network;
        }

        public void setUseStaticBindings(boolean val) {
            this.useStaticBindings = val;
        }

        public void setLogBindingConflicts(boolean val) {
            this.logBindingConflicts = val;
        }

        /**
         * Base of the service names built by IPConnection: with port 47808 the client service is
         * named "IP Connection(47808) Client" and the server service "IP Connection(47808)
         * Server".
         */
        public String getName() {
            return "IP Connection(" + port + ")";
        }

        public int getPort() {
            return port;
        }

        public int getNetwork() {
            return network;
        }

        public boolean getLogBindingConflicts() {
            return logBindingConflicts;
        }

        public boolean getUseStaticBindings() {
            return useStaticBindings;
        }

        public int getServiceTimeout() {
            return serviceTimeout;
        }

        public byte[] getSubnetMask() {
            byte[] subnetMask;
            try {
                subnetMask = CommUtility.convertIpAddress(subnetMaskStr);
            }
            catch (CJException e) {
                // if invalid or not specified, set to: 255.255.255.0
                subnetMask = new byte[4];
                subnetMask[0] = (byte)0xFF;
                subnetMask[1] = (byte)0xFF;
                subnetMask[2] = (byte)0xFF;
                subnetMask[3] = (byte)0x00;
            }
            return subnetMask;
        }

        /**
         * Returns null for an empty string so the caller can fall back to a host lookup; a
         * non-empty but malformed string is an error, rethrown with the offending text in the
         * message.
         */
        public byte[] getIPAddress() throws CJException {
            byte[] ipAddress = null;
            if (!ipAddressStr.isEmpty()) {
                try {
                    ipAddress = CommUtility.convertIpAddress(ipAddressStr);
                }
                catch (CJException e) {
                    throw new CJException("IP Address String is invalid. ("+ipAddressStr+")", e);
                }
            }
            return ipAddress;
        }
    }

    /**
     * Only stores the parameters; address lookup and service setup wait until connect.
     */
    public IPConnection(IPConnectionParameters ipconn) {
        super();
        myConnPars = ipconn;
        if (trace.general) trace.info("Created IPConnection object :" + this);
    }

    @Override
    public String getName() {
        return myConnPars.getName();
    }

    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * non-loopback address whose text has no colon, which keeps IPv6 addresses out. Returns null
     * when nothing matches or the interface list cannot be read; the latter case is traced.
     */
    public static InetAddress findNonLoopbackIpAddress() {
        try {
            Enumeration to = NetworkInterface.getNetworkInterfaces();
            while (to.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface)to.nextElement();
                Enumeration to1 = ni.getInetAddresses();
                while (to1.hasMoreElements()) {
                    InetAddress ia = (InetAddress)to1.nextElement();
                    if (!ia.isLoopbackAddress()) {
                        // skip IPv6 addresses
                        if (ia.getHostAddress().indexOf(':') != -1) continue;
                        return ia;
                    }
                }
            }
        }
        catch (SocketException e) {
            if (trace.general) trace.info("Exception when determining IP Address from network interfaces: ", e);
        }
        return null;
    }

    @Override
    public void connect() throws ConnectionException {
        try {
            setState(State.CONNECTING);
            initializeServices();
            setState(State.CONNECTED);
        }
        catch (CommException e) {
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // shutdownServices checks for a missing stack, so this also runs after a failed or absent
        // connect.
        shutdownServices();
        setState(State.STOPPED);
    }

    /**
     * Picks the local address in this order: the configured address, then the host-name lookup
     * unless it fails or gives a loopback address, then findNonLoopbackIpAddress. The chosen bytes
     * and the port go to CJCommUtility.addPortToIPAddress, and its result becomes the BACnet
     * address.
     */
    protected byte[] createIPAddress() throws CJException {
        byte[] ipAddress = myConnPars.getIPAddress();
        if (ipAddress == null) {
            InetAddress iaddr = null;
            try {
                iaddr = InetAddress.getLocalHost();
            }
            catch (UnknownHostException e) {
                if (trace.general)
                    trace.error("Cannot determine IP address from host name lookup. Determining address from network interface ", e);
            }
            if (iaddr == null || iaddr.isLoopbackAddress()) {
                iaddr = findNonLoopbackIpAddress();
            }
            ipAddress = (iaddr == null ? null : iaddr.getAddress());
        }
        byte[] newAddress = CJCommUtility.addPortToIPAddress(ipAddress, myConnPars.getPort());
        return newAddress;
    }

    protected void initializeServices() throws CommException {
        // A registered client service marks a running stack: it is added only after protocol.start
        // succeeds and removed by shutdownServices, so a repeated connect while running does
        // nothing and a connect after a failure redoes the whole setup.
        if (ServiceManager.lookupProcessor(getName() + " Client") == null) {
            CJNamedIntValue timeout = new CJNamedIntValue("timeout", 3000);
            CJNamedIntValue retries = new CJNamedIntValue("retries",3);
            try {
                byte[] newAddress = createIPAddress();
                BACnetAddress myAddress = new BACnetAddress(0, newAddress, myConnPars.getSubnetMask());
                BACnetDataLinkIP dataLink = new BACnetDataLinkIP(myConnPars.getPort(), myAddress);
                // Registered before the stack starts because protocol.start is given this
                // service's name; it uses one worker and passes events to this connection.
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, this, false);
                ServiceManager.addService(sf);

                protocol = new BACnetProtocol(timeout, retries, false, 0, 0xFF);

                AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                // An existing device is kept across reconnects; only the first start creates a
                // NonActiveDevice placeholder, which gets the binding table built just above.
                if (myDevice == null) {
                    myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
                }
                // Starts the stack on the data link with the device, the device instance, the
                // network number and the conflict-logging flag from the parameters.
                protocol.start(myDevice, myConnPars.getName(), dataLink, getName()+" Server", myDevice.getInstance(),
                        myConnPars.getNetwork(), myConnPars.getLogBindingConflicts());
            }
            catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                throw ce;
            }
            catch (CJException e) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, e);
                throw new CommException(msg + e.getMessage(), CommException.ADDRESS_INVALID);
            }
            // Added only after a successful start, so its processors are created over a running
            // stack.
            BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client",1, protocol);
            ServiceManager.addService(csf);
        }
    }

    /**
     * Stops the client service, then the stack, then the server service; clearing protocol lets a
     * later connect build a fresh stack.
     */
    protected void shutdownServices() {
        ServiceManager.stop(getName() + " Client");
        if (protocol != null) {
            protocol.stop();
        }
        protocol = null;
        ServiceManager.stop(getName() + " Server");
    }

    public static void main(String[] args) {

        trace.setLevel(CJTrace.DETAIL);
        CJTrace.init();
        CJTrace.addListener(new CJTrace.Listener() {
            @Override
            public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
                if (trace.on) {
                    System.out.println(traceFor.getClassName() + " " + msg);
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            }
        });

        trace.info("This is a test");

        IPConnectionParameters connPars = new IPConnectionParameters(System.getProperty("bacnet.ip", "127.0.0.1"), "255.255.255.0", 47808);
        ConnectionBase conn = new IPConnection(connPars);
        try {
            System.out.println(conn.getStateObservable().toString());
            conn.connect();
            System.out.println(conn.getStateObservable().toString());

            BACnetClientHelper helper = conn.getHelper();

            int devid = BACnet.stringToInt("DEV:481633");
            int objid = BACnet.stringToInt("DEV:481633");
            try {
                // 77 = object name
                ASNBuffer buf = (ASNBuffer) helper.readProperty(devid, objid, BACnet.PROPID_OBJECT_NAME, -1);
                System.out.println("Value = " + buf.decodeAnySequenceIntoString(-1));
            }
            catch (CommException e) {
                System.out.println("Error occurred: "+e.toString());
            }

            System.out.println("Press enter to stop.");
            try {
                InputStreamReader isr = new InputStreamReader(System.in);
                BufferedReader br = new BufferedReader(isr);
                br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.disconnect();
            System.out.println(conn.getStateObservable().toString());

        } catch (ConnectionException e) {
            e.printStackTrace();
        }

        System.exit(0);
    }

    /**
     * Each processor it creates wraps the protocol captured at construction, so the factory has to
     * be built after protocol is assigned.
     */
    private class BACnetClientServiceFactory extends ServiceFactory {


        protected BACnetProtocol myProtocol = null;

        public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol) {
            super(serviceName, workerPoolSize);
            this.myProtocol = myProtocol;
        }

        public RequestProcessor createRequestProcessor() {
            return new BACnetClientRequestProcessor(myProtocol);
        }
    }

    /**
     * Creates server-side request processors that pass received events to the given consumer, each
     * with the same events-disabled flag.
     */
    private class BACnetServerServiceFactory extends ServiceFactory {

        protected IEventConsumer ec;
        protected boolean fieldEventsDisabled;

        public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer ec, boolean eventsDisabled) {
            super(serviceName, workerPoolSize);
            this.ec = ec;
            this.fieldEventsDisabled = eventsDisabled;
        }

        public RequestProcessor createRequestProcessor() {
            return new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
        }
    }
}
