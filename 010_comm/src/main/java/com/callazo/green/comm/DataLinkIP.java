package com.callazo.green.comm;

import com.callazo.green.common.AOpenHelper;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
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
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IP data link that sends and receives datagrams on one port, with an extra wildcard-bound
 * broadcast socket on Unix. Received datagrams are queued by receiver threads and taken off the
 * queue by read().
 */
public abstract class DataLinkIP extends BaseDataLink {
  private static final CJTrace trace = new CJTrace(DataLinkIP.class);
  /**
   * Shared by every instance and not synchronized, so construction, close and reinitialization on
   * different threads can race on this set.
   */
  private static Set<Address> knownAddresses = new HashSet<Address>();

  /**
   * @param address an Address
   * @return true if the specified address is already in use on this machine
   */
  public static boolean isKnownAddress(Address address) {
    if (address == null) return false;
    return knownAddresses.contains(address);
  }

  private DatagramSocket theSocket;
  private DatagramSocket theBroadcastSocket;
  private PacketSource thePacketSource;
  private PacketSource theBroadcastPacketSource;
  private BlockingQueue<DatagramPacket> packets;
  private NetworkInterface myNetworkInterface;
  private Address myAddress;
  private final Object sendMonitor = new Object();
  private InetAddress broadcastInet = null;
  private int port = 0;


  /**
   * A port of zero or less keeps the default of 0, which makes bind pick an ephemeral port and
   * makes broadcasts go to port 0.
   */
  public DataLinkIP(int port, Address address) {
    if (port > 0) this.port = port;
    packets = new LinkedBlockingQueue<>();

    myAddress = address;
    try {
      InetAddress addr = getInetAddress(address);
      // A loopback address leaves myNetworkInterface null, and reinitializeDataLink later tries to
      // recover an interface from the local host name instead.
      if (!addr.isLoopbackAddress()) {
        myNetworkInterface = NetworkInterface.getByInetAddress(addr);
      }
    } catch (SocketException e) {
      // No-op
    }

    // The address is registered before any socket is opened, so isKnownAddress is true even when
    // initialization later fails.
    knownAddresses.add(address);
    DLObservable = new DLStatGroup("DataLinkIP", 1000000);
  }

  public String toString() {
    StringBuffer s = new StringBuffer();

    // An address of length zero stands for the broadcast link, which has no IP or subnet to print.
    if (getAddress().getLen() == 0)
      s.append("broadcast");
    else {
      Address address = getAddress();  // My address.

      s.append(address.toString(MediaType.BACNET_IP));
      s.append(" subnet=" + address.getSubnetString());
    }

    return s.toString() + " port=" + getPort();
  }

  public void init() throws CommException {
    super.init();
  }

  public void start(String name) {
    super.start(name);
  }

  public void close() {
    super.close();
    // Nulling packets makes any receiver thread that is still running fail on put and drop into
    // its error path.
    packets = null;
    theSocket = null;
    theBroadcastSocket = null;
    // The entry is removed by the Address it was added with, so equals and hashCode on Address
    // must not depend on state that reinitialization changes after the add.
    knownAddresses.remove(myAddress);
  }

  public Address getAddress() {
    return myAddress;
  }

  /**
   * @return the port to use when communicating with remote devices.
   */
  public int getPort() {
    return port;
  }

  public String detailsAboutSocket() {
    if (theSocket == null) {
      return " Socket is not open.";
    }
    return " LocalAddress=" + theSocket.getLocalAddress() + " LocalPort=" + theSocket.getLocalPort();
  }

  public void send(Packet p) {
    InetAddress ia = null;
    int sendPort = 0;
    byte[] buf = p.getData();
    byte[] mac = p.getDLDestinationAddress().getMacAddress();

    try {
      // A zero-length destination or one with no MAC bytes is sent to the cached broadcast address
      // on this link's own port.
      if ((p.getDLDestinationAddress().getLen() == 0) || (mac == null)) {
        // Broadcasting
        ia = getBroadcastInet();
        sendPort = port;
      } else {
        // Unicast needs at least six bytes, the four IP bytes read by getInetAddress plus the port
        // that CJCommUtility decodes from the same array.
        if(p.getDLDestinationAddress().getLen()< 6){
          String msg = "Destination Address is invalid.  Can not send this packet. Address must be a valid IP address. " +
                  p.getDLDestinationAddress();
          if (trace.general) {
            trace.error(msg);
          }
          CommEnvironment.logError(ErrorNumber.ADDRESS_ERROR, msg);
          return;
        }
        ia = getInetAddress(p.getDLDestinationAddress());
        sendPort = CJCommUtility.getPortFromIPAddress(mac, 0);
      }

      if (trace.verbose) trace.info("OUT(" + sendPort + "): " + debugDump(p));

      DatagramPacket datagram = new DatagramPacket(buf, buf.length, ia, sendPort);

      // Sends are serialized so that reinitialization, which replaces theSocket, cannot happen in
      // the middle of another thread's send.
      synchronized (sendMonitor) {
        // A socket that is unbound, closed or bound to a loopback address is reinitialized before sending.
        if (theSocket != null && (!theSocket.isBound() || theSocket.isClosed() || theSocket.getLocalAddress().isLoopbackAddress())) {
          boolean result = reinitializeDataLink();
          // A link bound to loopback on purpose has no other address to move to; it sends as bound.
          if (!result && (theSocket == null || !theSocket.isBound() || theSocket.isClosed())) {
            CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, "Socket reinitialize failed. The datagram could not be sent from: " + myAddress);
            return;
          }
        }
        // The raw-out counter is updated before the null checks below, so a datagram that is then
        // dropped is still counted.
        DLObservable.updateRawOut(buf.length);
        if (theSocket == null) {
          CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, "Socket is null prior to send. The datagram could not be sent from: " + myAddress);
          return;
        }
        if (datagram == null) {
          CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, "Datagram is null prior to send. The datagram could not be sent from: " + myAddress);
          return;
        }
        theSocket.send(datagram);
      }

    } catch (NoRouteToHostException e) {
      if (trace.general) trace.error("IP packet to " + ia + " failed, NoRouteToHostException ", e);
      CommEnvironment.logError(ErrorNumber.ADDRESS_ERROR, "Host could not be found.  No packet sent. " + e.toString());
    } catch (UnknownHostException e) {
      if (trace.general) trace.error("IP packet to " + ia + " failed, UnknownHostException ", e);
      CommEnvironment.logError(ErrorNumber.ADDRESS_ERROR, "Host could not be found.  No packet sent. " + e.toString());
    } catch (BindException e) {
      // With this case, we need to reinitialize the data link and try again.
      boolean result = reinitializeDataLink();
      if (result) {
        send(p);
      } else {
        CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, "Reinitialize failed and could not resend. " + e.getMessage());
      }
    } catch (IOException e) {
      if (trace.general) trace.error("IP packet to " + ia + " failed, IOException ", e);
      CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, "No request could be made due to input/output exception. Trying to send to Address:"
              + ia + " Port: " + sendPort + ". " + e.toString());
    }
  }

  protected void closeDataLink() {
    // Each receiver is stopped by clearing its flag and interrupting it. Closing the socket
    // afterwards unblocks a receive that is in progress.
    if (thePacketSource != null) {
      thePacketSource.bAlive.set(false);
      thePacketSource.interrupt();
    }
    if (theBroadcastPacketSource != null) {
      theBroadcastPacketSource.bAlive.set(false);
      theBroadcastPacketSource.interrupt();
    }
    if (theSocket != null) {
      theSocket.close();
    }
    if (theBroadcastSocket != null) {
      theBroadcastSocket.close();
    }
  }

  /**
   * Throws a CommException if the socket can't be opened so that the comm environment can remove the datalink.
   * @throws CommException
   */
  protected void initializeDataLink() throws CommException {
    InetAddress iaddr = getInetAddress(myAddress);

    try {
      initializeDataLinkForAddress(iaddr);
    } catch (SocketException e) {
      String msg = "Socket for port=" + port + " and IpAddress=" + iaddr + " can not be opened. Check that these numbers are correct for your machine. ";
      if (trace.general) {
        trace.error(msg, e);
      }
      CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, msg + e.getMessage());
      // Throw a Comm Exception at this point so that the comm environment can remove it.
      throw new CommException(msg, CommException.SOCKET_ERROR);
    }
  }

  /**
   * The unicast socket is bound to this specific IP on the given port, and every incoming datagram
   * is pushed into the shared packets queue.
   */
  private void initializeDataLinkForAddress(InetAddress iaddr) throws SocketException {
    theSocket = createAndInitSocket();
    theSocket.bind(new InetSocketAddress(iaddr, port));

    thePacketSource = new PacketSource(theSocket);
    thePacketSource.start();

    // On Unix systems, broadcasts are received on a separate socket bound to the wildcard address and port.
    if (CJProduct.isOsUnixBased()) {
      theBroadcastSocket = createAndInitSocket();
      theBroadcastSocket.bind(new InetSocketAddress(port));
      theBroadcastPacketSource = new PacketSource(theBroadcastSocket);
      theBroadcastPacketSource.start();
    }

    if (trace.detail) trace.info("IP datalink layer up on port " + theSocket.getLocalPort() + ".");
  }

  /**
   * Try to reinitialize the data link.  This will close the existing data link and try to setup a new one on the same port with a new IP address.
   * This assumes the myAddress object refers to a netmask and just changes the IP to follow it.
   *
   * @return true if the reinitialization was a success, or false if it failed.
   */
  private boolean reinitializeDataLink() {
    if (trace.general) trace.info("Re-initializing data link");
    try {
      if (myNetworkInterface == null) {
        InetAddress addr = getInetAddress(myAddress);
        if (!addr.isLoopbackAddress()) {
          if (trace.detail) trace.info("reinitializeDataLink failed because there is no stored NetworkInterface");
          return false;
        }

        // There may be no stored NetworkInterface if the system was off-line when the data link was opened.

        try {
          InetAddress localHostAddr = InetAddress.getLocalHost();
          if (!localHostAddr.isLoopbackAddress()) {
            myNetworkInterface = NetworkInterface.getByInetAddress(localHostAddr);
          }
        } catch (UnknownHostException e) {
          // No-op
        }
      } else {
        // The interface is looked up again by name so that its address list is current and not a
        // stale snapshot.
        myNetworkInterface = NetworkInterface.getByName(myNetworkInterface.getName());
      }

      if (myNetworkInterface == null) {
        if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface cannot be found");
        return false;
      }

      InetAddress newAddr = CommUtility.findFirstNonLoopbackIPv4Address(myNetworkInterface);
      if (newAddr == null) {
        if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a non-loopback IPv4 address");
        return false;
      }
      if (newAddr.equals(getInetAddress(myAddress))) {
        if (trace.detail) trace.info("reinitializeDataLink failed because the NetworkInterface does not have a different address");
        return false;
      }

      CommEnvironment.logInfo(4016, "Closing data link due to IP address change.  Attempting to re-initialize.");
      closeDataLink();

      // The Address is mutated in place, so it has to leave the hashed set before setMacAddress
      // changes it and be added back after.
      knownAddresses.remove(myAddress);
      myAddress.setMacAddress(newAddr.getAddress());
      knownAddresses.add(myAddress);
      // The subnet is taken from the new address's interface entry and the cached broadcast
      // address is dropped, so broadcasts follow the new address.
      for (InterfaceAddress ia : myNetworkInterface.getInterfaceAddresses()) {
        if (newAddr.equals(ia.getAddress()) && ia.getBroadcast() != null) {
          myAddress.setSubnet(ia.getBroadcast().getAddress());
        }
      }
      synchronized (this) {
        broadcastInet = null;
      }

      // The getInetAddress cache is not updated here, so later lookups of this Address go by the
      // hash it has after the change.
      initializeDataLinkForAddress(newAddr);
    } catch (SocketException e) {
      String msg = "Socket cannot be rebound: ";
      if (trace.general) {
        trace.error(msg, e);
      }
      CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, msg + e.getMessage());
      return false;
    } catch (Exception ex) {
      String msg = "Socket cannot be rebound for unknown reason: ";
      if (trace.general) {
        trace.error(msg, ex);
      }
      CommEnvironment.logError(ErrorNumber.SOCKET_ERROR, msg + ex.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Creates and initializes a socket.  The socket is not bound.
   * @return a DatagramSocket that allows broadcasts and address reuse, with a 5 second receive timeout
   * @throws SocketException
   */
  private DatagramSocket createAndInitSocket() throws SocketException {
    DatagramSocket s = new DatagramSocket(null);
    s.setBroadcast(true);
    s.setReuseAddress(true);
    // The five-second timeout wakes the receiver loop regularly so that it notices when bAlive has
    // been cleared.
    s.setSoTimeout(5000);
    return s;
  }

  private class PacketSource extends Thread {

    private AtomicBoolean bAlive = new AtomicBoolean(true);

    DatagramSocket socket;

    PacketSource(DatagramSocket socket) {
      super("DataLinkIPPacketSourceThread"); // Thread name.

      this.socket = socket;
    }

    public void run() {
      try {
        // Up to 100 unexpected errors, each followed by a two-second pause, are tolerated before
        // the thread gives up and closes the whole data link.
        int tries = 100;

        if (socket == null) {
          System.out.println("PacketSource socket is null.  Cannot listen for incoming packets.");
        }

        int size = socket.getReceiveBufferSize();
        if (trace.general) trace.info("Receive Buffer Size: " + size);
        while (bAlive.get()) {
          try {
            // A fresh buffer is needed for each datagram because the queued DatagramPacket keeps a
            // reference to it until read() consumes it.
            byte[] buffer = new byte[size];
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

            if (socket == null) {
              System.out.println("PacketSource socket is null");
            }

            socket.receive(datagram);
            packets.put(datagram);
            tries = 100;
          } catch (SocketTimeoutException e) {
            // No big deal, we just go back to waiting, but we check that the thread is alive.
          } catch (Throwable e) {
            if (trace.general) trace.error("Throwable exception occured: " + e.getMessage(), e);

            // When the IP address changes, this packet source may receive a SocketException: socket closed.
            // If this happens and the socket is not closed, the exception is ignored.
            if (e.toString().equals("java.net.SocketException: socket closed") && !socket.isClosed()) {
              CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Encountered SocketException: " + e.getMessage() + ". Ignoring because the socket is not closed");
            } else {
              if (bAlive.get()) {
                String stackTrace = CJIO.traceToString(e);
                CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "SocketException: " + e.getMessage() + "Thread: " + Thread.currentThread().getName() + ", Stack Trace: " + stackTrace);

                try {
                  Thread.sleep(2000);
                } catch (InterruptedException e1) {
                  //no-op
                }

                if (--tries == 0) throw e;
              }
            }
          }
        }
      } catch (Throwable e) {
        if (trace.general) trace.error("Throwable exception occured thread ending " + e.toString());
        CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Too many errors. DataLink layer ending. " + e.toString());

        // Giving up here closes both sockets and both receivers, not only this thread's own
        // socket.
        closeDataLink();
      }
    }
  }

  /**
   * Given parameters from an IP packet, create and return a Packet object to be processed by upper layers.
   * The Packet object will need to remember where the packet came from (given by the address) and may need other
   * information passed in the inetAddress object, or inferred from the port.
   *
   * @param buffer an array of bytes to be used to create the Packet object
   * @param length the (relevant first portion) of the buffer
   * @return the packet that was read in.
   */
  protected abstract Packet createPacket(byte[] buffer, int length);

  /**
   * Converts the given information about and incoming packet into a CommLayer Address.
   * @param inetAddress an InetAddress that came with the packet construction.
   * @param mac a byte array menat to be used as a mac-address if relevant (and if the InetAddress is not a sufficient mac part).
   * @param port the port that was target for the packet
   * @return an Address with relevant information as pieced together from the wire
   */
  public abstract Address convertInetAddressToAddress(InetAddress inetAddress, byte[] mac, int port);

  protected Packet read() throws InterruptedException {
    DatagramPacket datagram;
    // The loop polls every three seconds and never returns null. Any failure of the poll,
    // including a queue that close() has set to null, is reported as an interrupt.
    do {
      try {
        // Wait for a packet to arrive.
        datagram = packets.poll(3, TimeUnit.SECONDS);
      } catch (Exception e) {
        throw new InterruptedException();
      }
    } while (datagram == null); // keeps watching until something arrives.

    Packet p = createPacket(datagram.getData(), datagram.getLength());

    if (trace.verbose) trace.info("IN(" + datagram.getPort() + "): " + debugDump(p));

    DLObservable.updateRawIn(datagram.getLength());

    // The MAC argument is always null here, so the subclass has to derive the whole source Address
    // from the IP and port.
    p.setSourceAddress(convertInetAddressToAddress(datagram.getAddress(), null, datagram.getPort()));

    return p;
  }

  /**
   * @return The InetAddress to use for broadcast datagrams.  To support a special interface configuration of the iVu
   * Gateway AOpen machine this may be a different address than the subnet specified in the bacnet address.
   * @throws UnknownHostException
   */
  private synchronized InetAddress getBroadcastInet() throws UnknownHostException {
    // The first computed value is cached until the link is rebound to a new address.
    if (broadcastInet == null) {
      if (CJProduct.isAOpen()) {
        InetAddress inetAddr = getAOpenFirmwareAddress();
        // The firmware address is used as the broadcast target only when it is loopback and the
        // MSTP cable is plugged in. In every other case the subnet string of myAddress is used.
        if (inetAddr != null && inetAddr.isLoopbackAddress()) {
          if (!AOpenHelper.isMSTPCablePluggedIn()) {
            //Don't bind to loopback if MSTP isn't available.
            AOpenHelper.setIsIVuBroadcastAddressLoopback(false);
            broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
          } else {
            broadcastInet = inetAddr;
            AOpenHelper.setIsIVuBroadcastAddressLoopback(true);
          }
        } else {
          AOpenHelper.setIsIVuBroadcastAddressLoopback(false);
          broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
        }
      } else {
        broadcastInet = InetAddress.getByName(myAddress.getSubnetString());
      }
    }
    return broadcastInet;
  }


  /**
   * on the AOpen machine, returns the address value stored by firmware
   *
   * @return the firmware address, or null if there is none or it can't be converted
   */
  private InetAddress getAOpenFirmwareAddress() {
    String firmwareAddress = AOpenHelper.getAOpenFirmwareAddress();
    if (firmwareAddress != null) {
      byte[] addressBytes;
      try {
        addressBytes = CommUtility.convertIpAddress(firmwareAddress);
        return InetAddress.getByAddress(addressBytes);
      } catch (Exception e) {
        CJProduct.logFault("Cannot get InetAddress for " + firmwareAddress, e);
      }
    }
    return null;
  }

  /**
   * A map to hold onto known addresses so we only construct them once.
   */
  private Map<Address, InetAddress> addressList = new HashMap<>();

  private synchronized InetAddress getInetAddress(Address addr) {
    if (addressList.containsKey(addr))
      return addressList.get(addr);

    byte mac[] = addr.getMacAddress();

    try {
      InetAddress ia = InetAddress.getByName(
              Integer.toString(mac[0] & 0xff) + "." +
                      Integer.toString(mac[1] & 0xff) + "." +
                      Integer.toString(mac[2] & 0xff) + "." +
                      Integer.toString(mac[3] & 0xff));
      addressList.put(addr, ia);
      return ia;
    } catch (UnknownHostException e) {
      throw new CJRuntimeException("Can't find Inet Address by dotted IP of " + addr);
    }
  }

}
