/*
 * Stand-in for a CCN/IP gateway and the controllers behind it (on its bus 0, and on bus 75 behind a
 * bridge, element 75 of bus 0). It is NOT the real gateway firmware: it is a small program of
 * this project that listens on a UDP port on loopback, decodes each CCN/IP request (the 8-byte
 * header: tag, destination element and bus, source element and bus, length, PID, extension; then
 * the command) and answers from its own devices and tables:
 *   0x0B read table block (by table number, by name, or by type and instance),
 *   0x0C write table block (ROUTETAB block 2 registers a client, which then gets the whole
 *        routing table pushed as a ROUTETAB write; a data block 5 write stores the point values),
 *   0x62 read variable, 0x63 force variable (the PID carries the force level), 0x64 auto,
 *   0x22 read object data (answered by the gateway only).
 * Every table is built from the points the stand-in holds (name, data type, value, limits,
 * description, variable number) into the blocks a controller serves: header, parameter
 * definitions, data, status, limits, variable numbers and descriptions. Unknown tables, blocks and
 * variables get a NACK (0x15).
 *
 * Usage: java standin.ccn.CcnGatewayStandIn [PORT [ADDRESS]]   (prints each request on standard output)
 */
package standin.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CcnGatewayStandIn implements Runnable
{
    public static final int ACK = 0x06, NACK = 0x15;

    /** One point of a table: its parameter definition, value, status and description. */
    public static class Point
    {
        final String name;
        final int type; // 7 float, 2 unsigned int, 1 unsigned char
        final boolean limits;
        final float low, high;
        final int varNumber;
        final String description;
        float value;
        int forceLevel;

        public Point(String name, int type, float value, float low, float high, boolean limits, int varNumber, String description)
        {
            this.name = name;
            this.type = type;
            this.value = value;
            this.low = low;
            this.high = high;
            this.limits = limits;
            this.varNumber = varNumber;
            this.description = description;
        }

        int size()
        {
            return type == 7 ? 4 : type == 2 ? 2 : 1;
        }

        void encode(ByteArrayOutputStream out, float v)
        {
            if (type == 7) putInt(out, Float.floatToIntBits(v), 4);
            else putInt(out, Math.round(v), size());
        }

        float decode(byte[] b, int at)
        {
            if (type == 7) return Float.intBitsToFloat(getInt(b, at, 4));
            return getInt(b, at, size()) & (type == 2 ? 0xFFFF : 0xFF);
        }
    }

    /** A table: either a point table (status/config) or a list of raw blocks (device table). */
    public static class Table
    {
        final int number, type, instance;
        final String name;
        final List<Point> points = new ArrayList<Point>();
        final Map<Integer, byte[]> rawBlocks = new LinkedHashMap<Integer, byte[]>();

        public Table(int number, int type, int instance, String name)
        {
            this.number = number;
            this.type = type;
            this.instance = instance;
            this.name = name;
        }

        public Table add(Point p)
        {
            points.add(p);
            return this;
        }

        /** Blocks 2..n of this table, keyed by block number; block 1, the header, is made from them. */
        Map<Integer, byte[]> blocks()
        {
            if (points.isEmpty()) return rawBlocks;
            Map<Integer, byte[]> blocks = new LinkedHashMap<Integer, byte[]>();
            ByteArrayOutputStream defs = new ByteArrayOutputStream(), data = new ByteArrayOutputStream(),
                    status = new ByteArrayOutputStream(), lim = new ByteArrayOutputStream(),
                    vars = new ByteArrayOutputStream(), desc = new ByteArrayOutputStream();
            for (Point p : points)
            {
                putString(defs, p.name, 8);
                defs.write(p.type);
                defs.write(p.size());
                defs.write(p.limits ? 0x03 : 0x00);
                defs.write(0);
                p.encode(data, p.value);
                status.write(p.forceLevel << 4);
                if (p.limits)
                {
                    p.encode(lim, p.low);
                    p.encode(lim, p.high);
                }
                putInt(vars, p.varNumber, 2);
                putString(desc, p.description, 24);
            }
            blocks.put(2, defs.toByteArray());
            blocks.put(3, new byte[0]);
            blocks.put(4, new byte[0]);
            blocks.put(5, data.toByteArray());
            blocks.put(6, status.toByteArray());
            blocks.put(7, lim.toByteArray());
            blocks.put(8, new byte[0]);
            blocks.put(9, vars.toByteArray());
            blocks.put(10, desc.toByteArray());
            return blocks;
        }

        byte[] header()
        {
            Map<Integer, byte[]> blocks = blocks();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = 1, size = 0;
            for (int b : blocks.keySet()) count = Math.max(count, b);
            for (byte[] b : blocks.values()) size += b.length;
            putInt(out, type, 2);
            putString(out, name, 8);
            putInt(out, size, 2);
            out.write(count);
            out.write(0); // block 1 itself is not counted in the sizes
            out.write(0x01);
            for (int b = 2; b <= count; b++)
            {
                byte[] block = blocks.get(b);
                out.write(block == null ? 0 : block.length);
                // data blocks of configuration tables may be written
                out.write(b == 5 && type != 17 && type != 18 ? 0x03 : 0x01);
            }
            return out.toByteArray();
        }

        void writeBlock(int block, byte[] b, int at) throws IllegalArgumentException
        {
            if (block != 5 || points.isEmpty()) throw new IllegalArgumentException("block " + block + " is not writable");
            for (Point p : points)
            {
                p.value = p.decode(b, at);
                at += p.size();
            }
        }
    }

    /** A device on a bus: its bus and element numbers and its tables, by number. */
    public static class Device
    {
        final int bus, element;
        final Map<Integer, Table> tables = new LinkedHashMap<Integer, Table>();

        public Device(int bus, int element, String name, int picNumber, String picType, int appVersion)
        {
            this.bus = bus;
            this.element = element;
            Table t = new Table(1, 0x20, 1, name);
            t.rawBlocks.put(2, new byte[]{(byte) element, (byte) bus, 0});
            t.rawBlocks.put(3, new byte[]{0x25, (byte) 0x80, 0x4B, 0x00}); // 9600 and 19200 baud
            ByteArrayOutputStream b4 = new ByteArrayOutputStream();
            putString(b4, name + " stand-in", 24);
            putString(b4, "Loopback", 24);
            putString(b4, "SI-" + picNumber + picType, 16);
            putString(b4, "STANDIN-" + picType, 20);
            putString(b4, "0000" + element, 12);
            putString(b4, "", 24);
            t.rawBlocks.put(4, b4.toByteArray());
            t.rawBlocks.put(5, new byte[2]);
            t.rawBlocks.put(6, new byte[]{1, 10, (byte) picNumber, (byte) picType.charAt(0), (byte) picType.charAt(1), (byte) appVersion, 0, 0, 0});
            tables.put(1, t);
        }

        public Device add(Table t)
        {
            tables.put(t.number, t);
            return this;
        }

        /** Makes this device a bridge (driver type 1 in its device table): on bus 0, to the bus its element numbers. */
        public Device bridge()
        {
            tables.get(1).rawBlocks.get(2)[2] = 1;
            return this;
        }

        Table find(int number, int type, int instance, String name)
        {
            for (Table t : tables.values())
            {
                if (number == 0 && t.name.equals(name)) return t;
                if (number == 0xFFFF && t.type == type && t.instance == instance) return t;
                if (number != 0 && number != 0xFFFF && t.number == number) return t;
            }
            return null;
        }

        Point point(int number, String name)
        {
            for (Table t : tables.values())
                for (Point p : t.points)
                    if (number == 0 ? p.name.equals(name) : p.varNumber == number) return p;
            return null;
        }
    }

    private final DatagramSocket socket;
    private final Device gateway;
    private final byte[] gatewayMac;
    /** The devices by bus * 256 + element, so the gateway's bus 0 devices are keyed by their element. */
    private final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();
    /** The routing table: element -> 6-byte IP address and port, as written to ROUTETAB. */
    private final Map<Integer, byte[]> routes = new LinkedHashMap<Integer, byte[]>();
    private final List<String> log = new ArrayList<String>();
    private volatile boolean running = true;
    private int tag = 0x40;

    public CcnGatewayStandIn(InetAddress address, int port, Device gateway) throws SocketException
    {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        this.gateway = gateway;
        gatewayMac = mac(address, socket.getLocalPort());
        add(gateway);
    }

    /** Adds a device behind this gateway; the routing table sends the element of a bus 0 device to the gateway. */
    public CcnGatewayStandIn add(Device d)
    {
        devices.put(d.bus * 256 + d.element, d);
        if (d.bus == 0) routes.put(d.element, gatewayMac);
        return this;
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    public void start()
    {
        Thread t = new Thread(this, "CCN gateway stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        running = false;
        socket.close();
    }

    public void run()
    {
        byte[] buf = new byte[1500];
        while (running)
        {
            try
            {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] req = new byte[in.getLength()];
                System.arraycopy(in.getData(), 0, req, 0, req.length);
                if (req.length < 9) continue;
                int cmd = req[8] & 0xFF;
                if (cmd == ACK || cmd == NACK || cmd == 0x02) continue; // acknowledgements of our own writes
                byte[] answer = answer(req);
                send(req[0], req[3], req[4], req[1], req[2], req[6], answer, in.getAddress(), in.getPort());
                if ((cmd & 0xFF) == 0x0C && answer[0] == ACK && routeTableWrite(req)) pushRoutingTable();
            }
            catch (Exception e)
            {
                if (running) e.printStackTrace();
            }
        }
    }

    private synchronized void note(String line)
    {
        log.add(line);
        System.out.println(line);
    }

    private static boolean routeTableWrite(byte[] req)
    {
        return getInt(req, 9, 2) == 0 && "ROUTETAB".equals(getString(req, 12, 8));
    }

    /** Decodes one request and gives the answer's command part (ACK/NACK and data). */
    byte[] answer(byte[] req)
    {
        int dest = req[1] & 0xFF, bus = req[2] & 0xFF, cmd = req[8] & 0xFF;
        Device d = dest == 0 && bus == 0 ? gateway : devices.get(bus * 256 + dest);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            if (d == null || d.bus != bus) throw new IllegalArgumentException("no device at " + bus + "," + dest);
            int number = cmd == 0x22 ? 0 : getInt(req, 9, 2);
            int at = 11;
            String name = null;
            if ((cmd == 0x62 || cmd == 0x63 || cmd == 0x64) && number == 0)
            {
                name = getString(req, 11, 8);
                at = 19;
            }
            switch (cmd)
            {
                case 0x0B:
                case 0x0C:
                {
                    int block = req[11] & 0xFF, type = 0, instance = 0;
                    at = 12;
                    if (number == 0)
                    {
                        name = getString(req, 12, 8);
                        at = 20;
                    }
                    else if (number == 0xFFFF)
                    {
                        type = getInt(req, 12, 2) & 0xFFFF;
                        instance = req[14] & 0xFF;
                        at = 15;
                    }
                    if (cmd == 0x0C && "ROUTETAB".equals(name))
                    {
                        byte[] mac = new byte[6];
                        System.arraycopy(req, at, mac, 0, 6);
                        int element = req[at + 6] & 0xFF, action = req[at + 8] & 0xFF;
                        synchronized (this)
                        {
                            if (action == 2) routes.remove(element);
                            else routes.put(element, mac);
                        }
                        note("ROUTETAB " + (action == 2 ? "remove " : "add ") + element);
                        out.write(ACK);
                        out.write(1);
                        break;
                    }
                    Table t = d.find(number, type, instance, name);
                    if (t == null) throw new IllegalArgumentException("no table " + (name != null ? name : number + "/" + type + "/" + instance));
                    if (cmd == 0x0C)
                    {
                        t.writeBlock(block, req, at);
                        note("WRITE " + t.name + " block " + block);
                        out.write(ACK);
                        out.write(1);
                        break;
                    }
                    byte[] data = block == 1 ? t.header() : t.blocks().get(block);
                    if (data == null || (block != 1 && data.length == 0)) throw new IllegalArgumentException("no block " + block + " in " + t.name);
                    note("READ " + t.name + " block " + block);
                    out.write(ACK);
                    putInt(out, t.number, 2);
                    out.write(block);
                    out.write(data, 0, data.length);
                    break;
                }
                case 0x62:
                case 0x63:
                case 0x64:
                {
                    Point p = d.point(number, name);
                    if (p == null) throw new IllegalArgumentException("no variable " + (name != null ? name : "" + number));
                    out.write(ACK);
                    if (cmd == 0x62)
                    {
                        note("RDVAR " + p.name);
                        putInt(out, Float.floatToIntBits(p.value), 4);
                    }
                    else if (cmd == 0x63)
                    {
                        p.value = Float.intBitsToFloat(getInt(req, at, 4));
                        p.forceLevel = req[6] & 0x0F;
                        note("FORCE " + p.name + " = " + p.value + " at level " + p.forceLevel);
                        out.write(1);
                    }
                    else
                    {
                        p.forceLevel = 0;
                        note("AUTO " + p.name);
                        out.write(1);
                    }
                    break;
                }
                case 0x22:
                    if (d != gateway) throw new IllegalArgumentException("not a gateway");
                    note("OBJRD");
                    out.write(ACK);
                    out.write(0);
                    break;
                default:
                    throw new IllegalArgumentException("command " + Integer.toHexString(cmd));
            }
        }
        catch (RuntimeException e)
        {
            note("NACK " + e.getMessage());
            out.reset();
            out.write(NACK);
            out.write(1);
        }
        return out.toByteArray();
    }

    private void send(byte tag, byte destAddr, byte destBus, byte srcAddr, byte srcBus, byte pid, byte[] body, InetAddress to, int port)
            throws java.io.IOException
    {
        byte[] frame = new byte[8 + body.length];
        frame[0] = tag;
        frame[1] = destAddr;
        frame[2] = destBus;
        frame[3] = srcAddr;
        frame[4] = srcBus;
        frame[5] = (byte) (body.length - 1);
        frame[6] = pid;
        System.arraycopy(body, 0, frame, 8, body.length);
        socket.send(new DatagramPacket(frame, frame.length, to, port));
    }

    /** Sends the routing table to every element in it that is not on this gateway, as a ROUTETAB block 0xFF write. */
    private void pushRoutingTable() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<Integer, byte[]> copy;
        synchronized (this)
        {
            copy = new LinkedHashMap<Integer, byte[]>(routes);
        }
        out.write(0x0C);
        putInt(out, 0, 2);
        out.write(0xFF);
        putString(out, "ROUTETAB", 8);
        int last = 0;
        for (int e : copy.keySet()) last = Math.max(last, e);
        for (int e = 1; e <= last; e++)
        {
            byte[] mac = copy.get(e);
            out.write(mac == null ? new byte[6] : mac, 0, 6);
        }
        byte[] body = out.toByteArray();
        for (Map.Entry<Integer, byte[]> r : copy.entrySet())
        {
            if (devices.containsKey(r.getKey())) continue;
            byte[] mac = r.getValue();
            InetAddress to = InetAddress.getByAddress(new byte[]{mac[0], mac[1], mac[2], mac[3]});
            note("PUSH ROUTETAB to " + r.getKey());
            send((byte) tag++, (byte) (int) r.getKey(), (byte) 0, (byte) gateway.element, (byte) 0, (byte) 1, body, to, getInt(mac, 4, 2) & 0xFFFF);
        }
    }

    static byte[] mac(InetAddress a, int port)
    {
        byte[] ip = a.getAddress();
        return new byte[]{ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
    }

    static void putInt(ByteArrayOutputStream out, int v, int n)
    {
        for (int i = n - 1; i >= 0; i--) out.write(v >> (8 * i));
    }

    static int getInt(byte[] b, int at, int n)
    {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    static void putString(ByteArrayOutputStream out, String s, int n)
    {
        for (int i = 0; i < n; i++) out.write(i < s.length() ? s.charAt(i) : ' ');
    }

    static String getString(byte[] b, int at, int n)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n && b[at + i] != 0; i++) s.append((char) b[at + i]);
        return s.toString().trim();
    }

    /**
     * A gateway (element 1) and a controller (element 2) with a status and a configuration table on
     * bus 0, and two controllers on bus 75 behind its bridge, as the tests and the tools use them.
     */
    public static CcnGatewayStandIn standard(InetAddress address, int port) throws SocketException
    {
        CcnGatewayStandIn gw = new CcnGatewayStandIn(address, port, new Device(0, 1, "GATEWAY", 100, "EN", 21));
        Table status = new Table(5, 17, 1, "STATUS01")
                .add(new Point("SPT", 7, 72.5f, 55f, 90f, true, 0x0101, "Space Temperature"))
                .add(new Point("OCCUPIED", 1, 1, 0, 0, false, 0x0102, "Occupied"))
                .add(new Point("RUNHOURS", 2, 1234, 0, 0, false, 0x0103, "Fan Run Hours"));
        Table config = new Table(6, 16, 1, "CONFIG01")
                .add(new Point("HEATSPT", 7, 68f, 0, 0, false, 0, "Heating Setpoint"));
        gw.add(new Device(0, 2, "AHU2", 64, "CC", 31).add(status).add(config));
        // bus 75 behind its bridge, which is element 75 of bus 0
        gw.add(new Device(0, 75, "BRIDGE75", 32, "BR", 10).bridge());
        gw.add(new Device(75, 1, "VAV1", 64, "CC", 31));
        gw.add(new Device(75, 2, "VAV2", 125, "UX", 20));
        return gw;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 50005;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        CcnGatewayStandIn gw = standard(InetAddress.getByName(address), port);
        System.out.println("CCN gateway stand-in on " + address + ":" + gw.getPort());
        gw.run();
    }
}
