package com.callazo.green.comm;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is the IP DataLink for the CJComm stack.
 * 
 * For IP, the Address contains both a dotted IP address and a port number.
 * A destination Address of length 0 is sent to the subnet broadcast address.
 */
public abstract class DataLinkIP extends BaseDataLink {

    private static final CJTrace trace = new CJTrace(DataLinkIP.class);

    /**
     * Shared by all instances. Each link adds its address on construction and removes it on close.
     * When it is rebound, the link swaps the old address for the new one.
     */
    private static Set<Address> knownAddresses = new HashSet<Address>();

    private static final int MAX_DG_SIZE = 2000;
    private DatagramSocket theSocket;
    private DatagramSocket theBroadcastSocket;
    private PacketSource thePacketSource;
    private PacketSource theBroadcastPacketSource;

    private BlockingQueue<DatagramPacket> packets;
    private NetworkInterface myNetworkInterface; // cache the network interface used

    private Address myAddress;

    private final Object sendMonitor = new Object();

    private InetAddress broadcastInet = null;
    private int port = 0;

    public static boolean isKnownAddress(Address address) {
        if (address == null)
            return false;
        return knownAddresses.contains(address);
    }

    /**
     * A port of zero or less leaves the port at 0. A lookup failure of the network interface is
     * ignored here, and initializeDataLink reports it later.
     */
    public DataLinkIP(int port, Address address) {
        if (port > 0)
            this.port = port;
        packets = new LinkedBlockingQueue<DatagramPacket>();
        this.myAddress = address;
        try {
            InetAddress addr = getInetAddress(address);
            if (!addr.isLoopbackAddress()) {
                this.myNetworkInterface = NetworkInterface.getByInetAddress(addr);
            }
        } catch (SocketException e) {
            // ignore errors at this point. It will be caught later.
        }
        // Registering here lets isKnownAddress recognise this link's own address before init or
        // start runs.
        knownAddresses.add(address);
        DLObservable = new DLStatGroup("DataLinkIP", 1000000);
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        if (getAddress().getLen() == 0) {
            s.append("broadcast");
        } else {
            s.append(getAddress().toString(MediaType.BACNET_IP));
        } 
        return s.toString() + " port=" + getPort();
    }

    /**
     * Initialize the DataLink layer. This must be done prior to start() being called.
     */
    public void init() throws CommException {
        super.init();
    }

    /**
     * Start the DataLink layer and create a Thread to monitor the layer.
     * init() must be called prior to start().
     */
    public void start(String name) {
        super.start(name);
    }
    
    /**
     * Close this DataLink. The DataLink should not be used again if this is closed. 
     * Create a new instance if restart is needed.
     */
    public void close() {
        super.close();
        // Nulling the queue makes a later read() end with InterruptedException, so this instance
        // cannot be reused.
        packets = null;
        theSocket = null;
        theBroadcastSocket = null;
        knownAddresses.remove(myAddress);
    }

    public Address getAddress() {
        return this.myAddress;
    }

    public int getPort() {
        return port;
    }

    public String detailsAboutSocket() {
        if (theSocket == null)
            return " Socket is not open.";
        return " LocalAddress=" + theSocket.getLocalAddress() + " LocalPort=" + theSocket.getLocalPort();
    }

    /**
     * Send the packet on this DataLink
     */
    public void send(Packet p) {
        InetAddress ia = null;
        byte[] buf = p.getData();
        byte[] mac = p.getDLDestinationAddress().getMacAddress();
        int sendPort;
        try {
            // A zero-length destination, or one with no MAC bytes, is sent to the subnet broadcast
            // address on this DataLink's own port.
            if (p.getDLDestinationAddress().getLen() != 0 && mac != null) {
                // Fewer than six bytes cannot hold four IP octets plus a two-byte port, so the
                // packet is logged and dropped.
                if (p.getDLDestinationAddress().getLen() < 6) {
                    String msg = "Destination Address is invalid.  Can not send this packet. " +
                                    "Address must be a valid IP address. " + p.getDLDestinationAddress();
                    if (trace.general)
                        trace.error(msg);
                    CommEnvironment.logError(4015, msg);
                    return; // get out now
                } else {
                    ia = getInetAddress(p.getDLDestinationAddress());
                    // The destination port is the big-endian value of MAC bytes 4 and 5, so bytes
                    // 0x00 0xC2 give port 194.
                    sendPort = ((mac[4] & 0xff) << 8) + ((mac[5] & 0xff));  // C2 is 194.
                }
            } else {
                ia = getBroadcastInet();
                sendPort = port; // send to the DataLink's receiving port
            }

            // Must lock packet sending because reinitializeDataLink can occur at any time
            synchronized (sendMonitor) {
                // A socket that is unbound or bound to loopback is rebound first, if the stored
                // interface now has a different non-loopback IPv4 address.
                if (!theSocket.isBound() || theSocket.getLocalAddress().isLoopbackAddress()) 
                    reinitializeDataLink();

                if (trace.verbose)
                    trace.info("OUT(" + sendPort + "): " + debugDump(p));
                DLObservable.updateRawOut(buf.length);
                DatagramPacket datagram = new DatagramPacket(buf, buf.length, ia, sendPort);
                theSocket.send(datagram);
            }
        } catch (NoRouteToHostException e) {
            if (trace.general)
                trace.error("IP packet to " + ia + " failed, NoRouteToHostException ", e);
            CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.toString());
        } catch (UnknownHostException e) {
            if (trace.general) {
                trace.error("IP packet to " + ia + " failed, UnknownHostException ", e);
            }
            CommEnvironment.logError(4015, "Host could not be found.  No packet sent. " + e.toString());
        } catch (BindException e) {   // socket has tanked for some reason
            // A BindException leads to one rebind attempt and a resend. The send recurses only
            // when the rebind succeeds, and each success moves the socket to a new address.
            if (reinitializeDataLink())
                send(p);  // one more attempt at sending this packet (yuck, yuck)
        } catch (IOException e) {
            if (trace.general)
                trace.error("IP packet to " + ia + " failed, IOException ", e);
            // a broadcast destination has no port in its MAC, so report the DataLink's port
            int myport = (mac != null && mac.length >= 6) ? ((mac[4] & 0xff) << 8) + ((mac[5] & 0xff)) : port;
            CommEnvironment.logError(4016, "No request could be made due to input/output exception. Trying to send to Address:" + ia + " Port: " + myport + ". " + e.toString());
        }
    }

    protected void closeDataLink() {
        if (thePacketSource != null) {
            thePacketSource.bAlive = false;
            // The interrupt wakes a thread sleeping after an error. A thread blocked in receive
            // ends through the socket close below or its five-second timeout.
            thePacketSource.interrupt(); // will cause the thread to wake up, see its dead flag, and end the thread
        }
        if (theBroadcastPacketSource != null) {
            theBroadcastPacketSource.bAlive = false;
            theBroadcastPacketSource.interrupt(); // will cause the thread to wake up, see its dead flag, and end it
        }

        // closing the socket will cause any reading thread to get a SocketException
        if (theSocket != null)
            theSocket.close();
        if (theBroadcastSocket != null)
            theBroadcastSocket.close();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.BaseDataLink#initializeDataLink()
     */
    @Override
    protected void initializeDataLink() throws CommException {
        InetAddress iaddr = getInetAddress(myAddress);
        try {
            initializeDataLinkForAddress(iaddr);
        } catch (SocketException e) {
            String msg = "Socket for port=" + port + " and IpAddress=" + iaddr +
                         " can not be opened. Check that these numbers are correct for your machine. ";
            if (trace.general)
                trace.error(msg, e);
            CommEnvironment.logError(4016, msg + e.getMessage());
            throw new CommException(msg, (short) 107);
        }
    }
    
    /**
     * The main socket is bound before its reader thread starts, so the reader never receives on an
     * unbound socket.
     */
    private void initializeDataLinkForAddress(InetAddress iaddr) throws SocketException {
        theSocket = createAndInitSocket();     
        theSocket.bind(new InetSocketAddress(iaddr, port));
        thePacketSource = new PacketSource(theSocket);
        thePacketSource.start();

        // On Linux and Solaris a separate socket bound to the wildcard address receives broadcasts.
        if (CJProduct.isOsLinux() || CJProduct.isOsSolaris()) {
            theBroadcastSocket = createAndInitSocket();
            // Binds the wildcard address on the same port. Reuse-address on both sockets lets the
            // two binds coexist.
            theBroadcastSocket.bind(new InetSocketAddress(port));
            theBroadcastPacketSource = new PacketSource(theBroadcastSocket);
            theBroadcastPacketSource.start();
        }
        if (trace.detail)
            trace.info("IP datalink layer up on port " + theSocket.getLocalPort() + ".");
    }
    
    /**
     * Tries to rebind the sockets to the current non-loopback IPv4 address
     * of the stored network interface.
     * 
     * @return true if successfully reopened to a new non-loopback address
     */
    private boolean reinitializeDataLink() {
        try {

            // retrieve the preferred NI from the originally-recorded address
            if (myNetworkInterface == null) {
                InetAddress addr = getInetAddress(myAddress);
                if (!addr.isLoopbackAddress()) {
                    if (trace.detail) trace.info("reinitializeDataLink failed because there is no stored NetworkInterface");
                    return false;
                }
                // The device originally had been broadcasting only from a loopback interface.
                // Let's now ascertain if there is perhaps now a real interface available
                try {
                    InetAddress localHostAddr = InetAddress.getLocalHost(); // hopefully not the loopback address
                    if (!localHostAddr.isLoopbackAddress()) {
                        myNetworkInterface = NetworkInterface.getByInetAddress(localHostAddr);
                    }
                } catch (UnknownHostException e) {
                    // still won't have any valid address
                }
            } else {
                // Looking the interface up by name again picks up address changes. The result is
                // null if the interface has gone away.
                myNetworkInterface = NetworkInterface.getByName(myNetworkInterface.getName());
                // now myNetworkInterface can be null!
            }
            if (myNetworkInterface == null) {
                // couldn't get the NetworkInterface
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface cannot be found");
                return false;
            }

            // The NetworkInterface is valid, but is it any good?
            InetAddress newAddr = CommUtility.findFirstNonLoopbackIPv4Address(myNetworkInterface);
            if (newAddr == null) {
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a non-loopback IPv4 address");
                return false;
            }
            
            if (newAddr.equals(getInetAddress(myAddress))) {
                if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a different address");
                return false;
            }
            
            // At this point, the NI is good and has a valid address. re-create the socket

            closeDataLink();

            // The address is removed and added again around the change because its MAC bytes feed
            // its hash. Changing them in place would strand the old set entry.
            knownAddresses.remove(myAddress);
            myAddress.setMacAddress(newAddr.getAddress());
            knownAddresses.add(myAddress);
            // The subnet is taken from the new address's interface entry, so broadcasts follow it.
            for (InterfaceAddress ia : myNetworkInterface.getInterfaceAddresses())
                if (newAddr.equals(ia.getAddress()) && ia.getBroadcast() != null)
                    myAddress.setSubnet(ia.getBroadcast().getAddress());
            synchronized (this) {
                broadcastInet = null;
            }

            initializeDataLinkForAddress(newAddr);

            return true;
        }
        catch (SocketException e) {
            String msg = "Socket cannot be rebound: ";
            if (trace.general)
                trace.error(msg, e);
            CommEnvironment.logError(4016, msg + e.getMessage());

            return false;
        }
    }

    /**
     * Common socket initializer. Note, the socket is not bound until exact device is used.
     * @throws SocketException
     */
    private DatagramSocket createAndInitSocket() throws SocketException {
        DatagramSocket s = new DatagramSocket(null);
        s.setBroadcast(true);
        s.setReuseAddress(true);
        // Sets the five-second receive timeout so the reader thread wakes up and checks its alive
        // flag.
        s.setSoTimeout(5000); // 5 second timeout so the receiving thread can check its alive flag
        return s;
    }

    /**
     * This class is a thread that receives packets on a socket and stores them into
     * an internal queue;
     */
    private class PacketSource extends Thread {

        private boolean bAlive = true;
		DatagramSocket socket = null;

        /**
         * Thread that services the IP stack by reading packets and queuing these packets up for the
         * datalink to consume
         */
        PacketSource(DatagramSocket socket) {
            this.socket = socket;            
        }

        public void run() {
            try {
                // Each failed receive waits two seconds, so 100 failures, about 200 seconds in
                // total, stop the thread and close the link.
                int tries = 100;
                while (bAlive) {
                    try {
                        byte[] buffer = new byte[MAX_DG_SIZE]; // should never exceed this or there is an error.
                        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                        if (socket == null)
                        	System.out.println("PacketSource socket is null");
                        socket.receive(datagram);  // may block here for a long time    
                        DataLinkIP.this.packets.put(datagram);
                    } catch (SocketTimeoutException ex) {
                        // just a heartbeat for the thread here to check if alive
                    } catch (Throwable e) {
                        if (trace.general)
                            trace.error("Throwable exception occured.  " + e.toString());
                        if (bAlive) {  //ignore if we are dead on the socket
                            CommEnvironment.logError(4017, "Exception occured. Retrying. " + e.toString());
                        }
                        try {
                            Thread.sleep(2000); // avoid any CPU spins in logic
                        } catch (InterruptedException ee) {
                        }
                        tries--;
                        if (tries == 0) { // max number of read attempts
                            // if we are here, then something is pretty bad, get out now!
                            throw e;
                        }
                    }
                }
            } catch (Throwable e) {
                if (trace.general) 
                    trace.error("Throwable exception occured thread ending " + e.toString());
                // if we are here, then something is pretty bad, get out now!
                CommEnvironment.logError(4017, "Too many errors. DataLink layer ending. " + e.toString());
                // Closing here also stops the other reader thread, because closeDataLink shuts
                // down both sockets and flags both sources.
                closeDataLink();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.BaseDataLink#read()
     */
    @Override
    protected Packet read() throws InterruptedException {
        DatagramPacket datagram;

        try {
            do {
                // Polling with a timeout, instead of a plain take, lets a thread interrupt surface
                // regularly. A queue nulled by close() gives a NullPointerException, which is
                // reported as an interruption.
                datagram = packets.poll(3, TimeUnit.SECONDS);
            } while (datagram == null); // retry on timeout
        } catch (Exception e) {
            throw new InterruptedException();
        }

        Packet p = createPacket(datagram.getData(), datagram.getLength());
        if (trace.verbose)
            trace.info("IN(" + datagram.getPort() + "): " + debugDump(p));
        DLObservable.updateRawIn(datagram.getLength());
        p.setSourceAddress(convertInetAddressToAddress(datagram.getAddress(), null, datagram.getPort()));
        return p;
    }

    /**
     * Resolved from the subnet string, then cached until the link is rebound to a new address.
     */
    private synchronized InetAddress getBroadcastInet() throws UnknownHostException {
        if (broadcastInet == null)
            broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
        return broadcastInet;
    }

    private Map<Address, InetAddress> addressList = new HashMap<Address, InetAddress>();

    /**
     * Results are cached per Address. A resolution failure becomes an unchecked CJRuntimeException
     * instead of a checked exception.
     */
    private synchronized InetAddress getInetAddress(Address addr) {
        if (addressList.containsKey(addr))
            return addressList.get(addr);
        byte[] mac = addr.getMacAddress();
        try {
            // Only the first four MAC bytes form the dotted IPv4 string. The port bytes are
            // ignored here.
            InetAddress ia = InetAddress.getByName((mac[0] & 0xff) + "." + (mac[1] & 0xff) + "." + (mac[2] & 0xff) + "." + (mac[3] & 0xff));
            addressList.put(addr, ia);
            return ia;
        } catch (UnknownHostException e) {
            throw new CJRuntimeException("Can't find Inet Address by dotted IP of " + addr);
        }
    }

    /**
     * The concrete DataLinkSubclass must be able to create a packet
     * so that each DataLink supported by the CJComm stack can send packets up.
     */
    protected abstract Packet createPacket(byte[] data, int length);

    /**
     * Convert an InetAddress, port, and maybe MAC of the remote end to the remote Address.
     * This address represents the address of the remote end of the connection.
     * @return remote address
     */
    public abstract Address convertInetAddressToAddress(InetAddress addr, byte[] mac, int port);
}
