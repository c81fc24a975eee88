/*
 * Stand-in for a BACnet/IP module whose IP setup is reached over the network: the network EAPI
 * carried in BACnet private transfers (service number 2). It is NOT the real module firmware: it
 * is a small program of this project that listens on one loopback address and port, decodes each
 * BACnet/IP datagram (BVLC, NPDU, APDU) and answers:
 *   unconfirmed private transfer, service 2, one octet string = 16 octets invoke id, 16 octets
 *       destination, then a network EAPI command "{...}"  -> the command is answered by
 *       standin.neapi.NetworkEapiDeviceStandIn, and the answer goes back to the sender in an
 *       unconfirmed private transfer (same vendor and service number): 16 octets of its own
 *       address, the 16 octets of the invoke id, then the "<...>" answer;
 *   anything else for its device object (Who-Is, ReadProperty incl. system-status)
 *       -> standin.bacnet.DeviceObjectResponder.
 * Broadcasts on its port (Who-Is) are heard on two more sockets, bound to the wildcard address
 * and to its /24 broadcast address (which loopback delivers as unicast).
 * After a reset that takes a new IP address or port it moves there (closes its socket and binds
 * the new address), as the module does.
 *
 * Usage: java standin.neapi.NetworkEapiOverBacnetIpStandIn IP PORT [DEVICE-INSTANCE [NETWORK MAC]]
 * (with NETWORK and MAC its device answers from that network behind it, as through a router)
 */
package standin.neapi;

import standin.bacnet.DeviceObjectResponder;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class NetworkEapiOverBacnetIpStandIn implements Runnable
{
    private final NetworkEapiDeviceStandIn neapi;
    private final DeviceObjectResponder device;
    private final List<String> log = new ArrayList<String>();
    private volatile DatagramSocket socket;
    private final DatagramSocket broadcastSocket, subnetBroadcastSocket;
    private volatile boolean running = true;

    public NetworkEapiOverBacnetIpStandIn(String ip, int port, int deviceInstance) throws Exception
    {
        neapi = new NetworkEapiDeviceStandIn(ip, "255.0.0.0", "127.0.0.1", port);
        device = new DeviceObjectResponder(deviceInstance, "IpModule" + deviceInstance, "IP-MODULE-STANDIN")
        {
            protected void note(String s)
            {
                NetworkEapiOverBacnetIpStandIn.this.note(s);
            }
        };
        socket = bind(ip, port);
        broadcastSocket = bind("0.0.0.0", port);
        // On loopback a /24 broadcast (a.b.c.255) is delivered as unicast: listen there too
        subnetBroadcastSocket = bind(ip.substring(0, ip.lastIndexOf('.')) + ".255", port);
    }

    public NetworkEapiDeviceStandIn getNetworkEapi()
    {
        return neapi;
    }

    /** The address and port it is on now. */
    public String getBoundAddress()
    {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    private synchronized void note(String s)
    {
        log.add(s);
        System.out.println(s);
    }

    private static DatagramSocket bind(String ip, int port) throws Exception
    {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        return s;
    }

    public void start()
    {
        Thread t = new Thread(this, "IP module stand-in");
        t.setDaemon(true);
        t.start();
        for (final DatagramSocket b : new DatagramSocket[]{broadcastSocket, subnetBroadcastSocket})
        {
            Thread t2 = new Thread(new Runnable()
            {
                public void run()
                {
                    serve(b);
                }
            }, "IP module stand-in broadcasts");
            t2.setDaemon(true);
            t2.start();
        }
    }

    public void close()
    {
        running = false;
        socket.close();
        broadcastSocket.close();
        subnetBroadcastSocket.close();
    }

    public void run()
    {
        serve(null);
    }

    /** Answers what arrives on its own address, or the broadcasts on its port; answers go out from its own address. */
    private void serve(DatagramSocket broadcasts)
    {
        byte[] buf = new byte[1500];
        while (running)
        {
            DatagramSocket s = socket;
            try
            {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                (broadcasts != null ? broadcasts : s).receive(in);
                if (broadcasts != null && in.getAddress().equals(s.getLocalAddress()) && in.getPort() == s.getLocalPort()) continue;
                if (in.getLength() < 6 || (buf[0] & 0xFF) != 0x81) continue;
                int at = (buf[1] == 0x04) ? 10 : 4; // a forwarded NPDU carries the original source
                byte[] npdu = new byte[in.getLength() - at];
                System.arraycopy(buf, at, npdu, 0, npdu.length);
                int resets = neapi.getResets();
                byte[] answer = privateTransfer(npdu);
                if (answer == null) answer = device.answer(npdu);
                if (answer != null) send(s, answer, in.getAddress(), in.getPort());
                if (neapi.getResets() != resets) move();
            }
            catch (Exception e)
            {
                if (running && s == socket && broadcasts == null) e.printStackTrace();
            }
        }
    }

    /** Takes the address and port the last reset put into effect. */
    private void move() throws Exception
    {
        String ip = neapi.get("IPAD");
        int port = Integer.parseInt(neapi.get("UDPP"));
        if (getBoundAddress().equals(ip + ":" + port)) return;
        DatagramSocket old = socket;
        socket = bind(ip, port);
        old.close();
        note("MOVED to " + getBoundAddress());
    }

    private static void send(DatagramSocket s, byte[] npdu, InetAddress to, int port) throws Exception
    {
        byte[] out = new byte[4 + npdu.length];
        out[0] = (byte) 0x81;
        out[1] = 0x0A;
        out[2] = (byte) (out.length >> 8);
        out[3] = (byte) out.length;
        System.arraycopy(npdu, 0, out, 4, npdu.length);
        s.send(new DatagramPacket(out, out.length, to, port));
    }

    /** Answers an unconfirmed private transfer of service 2, or gives null for anything else. */
    private byte[] privateTransfer(byte[] d)
    {
        if (d.length < 4 || d[0] != 1) return null;
        int control = d[1] & 0xFF, at = 2;
        if ((control & 0x80) != 0) return null;
        if ((control & 0x20) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x08) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x20) != 0) at++;
        if (d[at] != 0x10 || d[at + 1] != 0x04) return null;
        at += 2;
        int vendorLength = d[at] & 0x07;
        int vendor = (int) unsigned(d, at + 1, vendorLength);
        at += 1 + vendorLength;
        int service = (int) unsigned(d, at + 1, d[at] & 0x07);
        at += 1 + (d[at] & 0x07);
        if (service != 2 || (d[at] & 0xFF) != 0x2E) return null;
        at++;
        int length = d[at] & 0x07;
        at++;
        if (length == 5)
        {
            length = d[at] & 0xFF;
            at++;
        }
        if (at + length > d.length || length < 32) return null;
        byte[] invokeId = new byte[16];
        System.arraycopy(d, at, invokeId, 0, 16);
        String command = new String(d, at + 32, length - 32, java.nio.charset.StandardCharsets.ISO_8859_1);
        String reply = neapi.answer(command);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] me = socket.getLocalAddress().getHostAddress().getBytes();
        content.write(me, 0, Math.min(16, me.length));
        for (int i = me.length; i < 16; i++) content.write(0);
        content.write(invokeId, 0, 16);
        byte[] r = reply.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        content.write(r, 0, r.length);
        byte[] c = content.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        out.write(0x10);
        out.write(0x04);
        if (vendor < 256)
        {
            out.write(0x09);
            out.write(vendor);
        }
        else
        {
            out.write(0x0A);
            out.write(vendor >> 8);
            out.write(vendor);
        }
        out.write(0x19);
        out.write(2);
        out.write(0x2E);
        out.write(0x65);
        out.write(c.length);
        out.write(c, 0, c.length);
        out.write(0x2F);
        return out.toByteArray();
    }

    private static long unsigned(byte[] d, int at, int n)
    {
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (d[at + i] & 0xFF);
        return v;
    }

    public static void main(String[] args) throws Exception
    {
        NetworkEapiOverBacnetIpStandIn module = new NetworkEapiOverBacnetIpStandIn(args[0], Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        // optionally its device sits on a network behind it (a router to that network)
        if (args.length > 4) module.device.setSource(Integer.parseInt(args[3]), new byte[]{(byte) Integer.parseInt(args[4])});
        System.out.println("IP module stand-in on " + module.getBoundAddress());
        module.start();
        Thread.sleep(Long.MAX_VALUE);
    }
}
