/*
 * Stand-in for a CMnet/IP gateway and the modules behind it. It is NOT the real gateway firmware:
 * it is a small program of this project that listens on UDP (the CMnet/IP port) at one loopback
 * address, decodes each request (version, control, 24-character source and destination names,
 * then "{gateway command checksum}" or "[module command checksum]") and answers from its own
 * state, the way a gateway does:
 *   {g1} grab net, {g2} release net                     -> 'a'
 *   {gQ} query: which gateways are on the net           -> 32-byte bit map as "<hex cs>"
 *   {gTQ} which gateways hold trend events              -> 32-byte bit map
 *   {g6} / {gT6} do you have alarms / trend events      -> 'a' or 'n'
 *   {g3} / {gT3} get alarms / trend events              -> the event records as "<hex cs>"
 *   {gB} / {gTB} clear alarms / trend events            -> 'a'
 *   [mmEWRTcc] / [mmFWRTcceeff] module trend            -> the trend record (header and samples)
 *   [FF0Q dddd tttt ss] time set, sent to all modules    -> no answer; the time is kept
 * Hex answers are sent compressed as the gateway does (a run of n '0' digits becomes the n-th
 * lower-case letter). Anything else gets 'n'.
 *
 * Usage: java standin.cmnet.CMnetGatewayStandIn [IP] [GATEWAY]   (prints each request)
 */
package standin.cmnet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CMnetGatewayStandIn implements Runnable
{
    public static final int PORT = 47806;
    private static final String BASE60 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final DatagramSocket socket;
    private final int gateway;
    /** Gateways this one knows on the net (itself included), and those holding trend events. */
    private final Set<Integer> gateways = new LinkedHashSet<Integer>(), trendGateways = new LinkedHashSet<Integer>();
    /** Pending event records: alarms and trend events, each as its hex text. */
    private final List<String> alarms = new ArrayList<String>(), trendEvents = new ArrayList<String>();
    private final List<String> log = new ArrayList<String>();
    private volatile boolean running = true;
    private int[] timeSet;

    public CMnetGatewayStandIn(InetAddress address, int gateway) throws SocketException
    {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        this.gateway = gateway;
        gateways.add(gateway);
    }

    public CMnetGatewayStandIn knowGateway(int g, boolean holdsTrends)
    {
        gateways.add(g);
        if (holdsTrends) trendGateways.add(g);
        return this;
    }

    /** A bit alarm record: module (2 hex), FB (base 60), color letter, alarm bits (4 hex). */
    public synchronized CMnetGatewayStandIn raiseAlarm(int module, int fb, char color, int bits)
    {
        alarms.add(hex(module, 2) + BASE60.charAt(fb) + color + hex(bits, 4));
        return this;
    }

    public synchronized CMnetGatewayStandIn raiseTrendEvent(int module, int fb, int bits)
    {
        trendEvents.add(hex(module, 2) + BASE60.charAt(fb) + 'T' + hex(bits, 4));
        trendGateways.add(gateway);
        return this;
    }

    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    /** The last time set: Julian date, Julian time and seconds, or null. */
    public synchronized int[] getTimeSet()
    {
        return timeSet;
    }

    public void start()
    {
        Thread t = new Thread(this, "CMnet gateway stand-in");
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
                if (in.getLength() < 50 || buf[0] != 0) continue;
                String source = new String(buf, 2, 24, "ISO-8859-1").trim();
                String command = new String(buf, 50, in.getLength() - 50, "ISO-8859-1");
                String answer = answer(command);
                if (answer == null) continue;
                byte[] out = new byte[50 + answer.length()];
                put(out, 2, "lg" + gateway);
                put(out, 26, source);
                put(out, 50, answer);
                socket.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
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

    /** Checks the frame and its checksum, and gives the answer text (null for none). */
    synchronized String answer(String frame)
    {
        boolean module = frame.startsWith("[");
        if (frame.length() < 4 || !(module ? frame.endsWith("]") : frame.startsWith("{") && frame.endsWith("}")))
            return "n";
        String body = frame.substring(1, frame.length() - 3);
        int sum = 0xFF;
        for (int i = 0; i < body.length(); i++) sum -= body.charAt(i);
        if ((sum & 0xFF) != Integer.parseInt(frame.substring(frame.length() - 3, frame.length() - 1), 16))
        {
            note("BAD CHECKSUM " + frame);
            return "n";
        }
        note("REQUEST " + frame);
        if (module)
        {
            if (body.startsWith("FF0Q") && body.length() >= 14)
            {
                timeSet = new int[]{Integer.parseInt(body.substring(4, 8), 16), Integer.parseInt(body.substring(8, 12), 16),
                        Integer.parseInt(body.substring(12, 14), 16)};
                return null;
            }
            if (body.length() >= 8 && body.substring(3, 6).equals("WRT"))
                return hexAnswer(trendRecord(Integer.parseInt(body.substring(6, 8), 16)));
            return "n";
        }
        int g = body.charAt(0) == 'z' ? Integer.parseInt(body.substring(1, 5), 16) : BASE60.indexOf(body.charAt(0));
        String cmd = body.substring(body.charAt(0) == 'z' ? 5 : 1);
        if (g != gateway) return "n";
        if (cmd.equals("1") || cmd.equals("2")) return "a";
        if (cmd.equals("Q")) return hexAnswer(bitMap(gateways));
        if (cmd.equals("TQ")) return hexAnswer(bitMap(trendGateways));
        if (cmd.equals("6")) return alarms.isEmpty() ? "n" : "a";
        if (cmd.equals("T6")) return trendEvents.isEmpty() ? "n" : "a";
        if (cmd.equals("3")) return hexAnswer(join(alarms));
        if (cmd.equals("T3")) return hexAnswer(join(trendEvents));
        if (cmd.equals("B"))
        {
            alarms.clear();
            return "a";
        }
        if (cmd.equals("TB"))
        {
            trendEvents.clear();
            trendGateways.remove(gateway);
            return "a";
        }
        return "n";
    }

    /** A trend record of 12 analog samples, one every 5 minutes, ending now; sample i = channel*10 + i. */
    private static String trendRecord(int channel)
    {
        Calendar now = Calendar.getInstance();
        StringBuilder s = new StringBuilder();
        int samples = 12;
        s.append(hex(samples >> 8, 2)).append(hex(samples & 0xFF, 2));
        s.append(hex(now.get(Calendar.SECOND) << 2, 2)).append(hex(5, 2));
        // the date as days since 1 Jan 1900 is not needed by the reader's tests: the record
        // carries the stand-in's own day and minute counters
        s.append(hex(0, 4)).append(hex(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), 4));
        for (int i = 0; i < samples; i++) s.append(hex(channel * 10 + i, 2));
        return s.toString();
    }

    private static String bitMap(Set<Integer> set)
    {
        byte[] map = new byte[32];
        for (int g : set) map[(g - 1) / 8] |= 1 << ((g - 1) % 8);
        StringBuilder s = new StringBuilder();
        for (byte b : map) s.append(hex(b & 0xFF, 2));
        return s.toString();
    }

    private static String join(List<String> records)
    {
        StringBuilder s = new StringBuilder();
        for (String r : records) s.append(r);
        return s.toString();
    }

    /** "<" compressed hex, checksum ">" */
    private static String hexAnswer(String hex)
    {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < hex.length(); )
        {
            int run = 0;
            while (i + run < hex.length() && hex.charAt(i + run) == '0' && run < 26) run++;
            if (run > 0)
            {
                c.append((char) ('a' + run - 1));
                i += run;
            }
            else c.append(hex.charAt(i++));
        }
        int sum = 0xFF;
        for (int i = 0; i < c.length(); i++) sum -= c.charAt(i);
        return "<" + c + hex(sum & 0xFF, 2) + ">";
    }

    private static String hex(int v, int digits)
    {
        String s = Integer.toHexString(v).toUpperCase();
        while (s.length() < digits) s = "0" + s;
        return s.substring(s.length() - digits);
    }

    private static void put(byte[] out, int at, String s)
    {
        for (int i = 0; i < s.length(); i++) out[at + i] = (byte) s.charAt(i);
    }

    public static void main(String[] args) throws Exception
    {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.32");
        int gateway = args.length > 1 ? Integer.parseInt(args[1]) : 5;
        CMnetGatewayStandIn gw = new CMnetGatewayStandIn(address, gateway).knowGateway(9, true);
        gw.raiseAlarm(8, 15, '2', 0x4000).raiseAlarm(7, 1, '6', 0x0410);
        System.out.println("CMnet gateway " + gateway + " stand-in on " + address.getHostAddress() + ":" + PORT);
        gw.run();
    }
}
