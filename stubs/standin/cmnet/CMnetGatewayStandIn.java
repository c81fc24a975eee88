/*
 * Stand-in for a CMnet/IP gateway and the modules behind it. It is NOT the real gateway firmware:
 * it is a small program of this project that listens on UDP (the CMnet/IP port) at one loopback
 * address, decodes each request (version, control, 24-character source and destination names,
 * then "{gateway command checksum}" or "[module command checksum]") and answers from its own
 * state, the way a gateway does:
 *   {g1} grab net, {g2} release net                     -> 'a'
 *   {g0} who are you (new form)                         -> clock, site, max net, address, system name, version
 *   {g5} who are you (old form)                         -> site, system name, version
 *   {g4} colors and primes of all modules' outputs, {gEmmf} / {gFmmf} of one output
 *   {gQ} query: which gateways are on the net           -> 32-byte bit map as "<hex cs>"
 *   {gTQ} which gateways hold trend events              -> 32-byte bit map
 *   {g6} / {gT6} do you have alarms / trend events      -> 'a' or 'n'
 *   {g3} / {gT3} get alarms / trend events              -> the event records as "<hex cs>"
 *   {gB} / {gTB} clear alarms / trend events            -> 'a'
 *   [mm0HD] module status                               -> the module's status text
 *   [mm0Z] zap                                          -> no answer; the module restarts
 *   [mmfR] / [mmfRPoooossss] FB f's status file         -> the file, or its part
 *   [mm0UPf] / [mm0UPfPoooossss] FB f's parameter file  -> the file, or its part
 *   [mmEWRTcc] / [mmFWRTcceeff] module trend            -> the channel's trend log (header and samples)
 *   [FF0Q dddd tttt ss] time set, sent to all modules    -> no answer; the gateway's clock is set
 * Hex answers are sent compressed as the gateway does (a run of n '0' digits becomes the n-th
 * lower-case letter). A module the gateway does not have, and anything else, gets 'n'; so does
 * {g0} on a gateway of the old firmware (oldFirmware()). The gateway itself is module 1.
 *
 * Usage: java standin.cmnet.CMnetGatewayStandIn [IP] [GATEWAY]   (prints each request)
 */
package standin.cmnet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CMnetGatewayStandIn implements Runnable
{
    public static final int PORT = 47806;
    private static final String BASE60 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /** Day 0 of the CMnet date (days since), as CJDateContent counts it. */
    private static final LocalDate DAY_ZERO = LocalDate.of(1979, 12, 31);

    private final DatagramSocket socket;
    private final InetAddress address;
    private final int gateway;
    /** Gateways this one knows on the net (itself included), and those holding trend events. */
    private final Set<Integer> gateways = new LinkedHashSet<Integer>(), trendGateways = new LinkedHashSet<Integer>();
    /** Pending event records: alarms and trend events, each as its hex text. */
    private final List<String> alarms = new ArrayList<String>(), trendEvents = new ArrayList<String>();
    private final Map<Integer, Module> modules = new TreeMap<Integer, Module>();
    private final List<String> log = new ArrayList<String>();
    private volatile boolean running = true;
    private int[] timeSet;
    /** The gateway's clock, as its offset from this computer's. */
    private long clockOffset;
    private int site = 1;
    private String systemName = "SYS";
    private boolean oldFirmware;

    /** A module behind the gateway: its status and parameter files, outputs, trend logs and restarts. */
    public static class Module
    {
        final int number;
        final String model;
        final Map<Integer, byte[]> statusFiles = new HashMap<Integer, byte[]>(), parameterFiles = new HashMap<Integer, byte[]>();
        /** FB -> color and prime (in 1/16) of its output. */
        final Map<Integer, int[]> outputs = new TreeMap<Integer, int[]>();
        /** Channel -> its logged samples (0-255), oldest first, one every trendInterval minutes. */
        final Map<Integer, List<Integer>> trends = new HashMap<Integer, List<Integer>>();
        int trendInterval = 5;
        int restarts;
        long startedAt = System.currentTimeMillis();

        Module(int number, String model)
        {
            this.number = number;
            this.model = model;
        }

        public synchronized Module status(int fb, int... file)
        {
            statusFiles.put(fb, bytes(file));
            return this;
        }

        public synchronized Module parameters(int fb, int... file)
        {
            parameterFiles.put(fb, bytes(file));
            return this;
        }

        public synchronized Module output(int fb, int color, double prime)
        {
            outputs.put(fb, new int[]{color, (int) Math.round(prime * 16)});
            return this;
        }

        public synchronized Module logSamples(int channel, int... samples)
        {
            if (!trends.containsKey(channel)) trends.put(channel, new ArrayList<Integer>());
            for (int s : samples) trends.get(channel).add(s & 0xFF);
            return this;
        }

        public synchronized int getRestarts()
        {
            return restarts;
        }

        private static byte[] bytes(int[] values)
        {
            byte[] b = new byte[values.length];
            for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
            return b;
        }

        synchronized void restart()
        {
            restarts++;
            startedAt = System.currentTimeMillis();
        }

        synchronized String statusText(String clock)
        {
            return "Module " + hex(number, 2) + " " + model + "\r\nClock " + clock + "  up "
                    + (System.currentTimeMillis() - startedAt) / 1000 + " s  restarts " + restarts + "\r\n";
        }
    }

    public CMnetGatewayStandIn(InetAddress address, int gateway) throws SocketException
    {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        this.address = address;
        this.gateway = gateway;
        gateways.add(gateway);
        modules.put(1, new Module(1, "Gateway"));
    }

    public CMnetGatewayStandIn knowGateway(int g, boolean holdsTrends)
    {
        gateways.add(g);
        if (holdsTrends) trendGateways.add(g);
        return this;
    }

    /** The module of this number behind the gateway, added with this model if it is not there. */
    public synchronized Module module(int number, String model)
    {
        if (!modules.containsKey(number)) modules.put(number, new Module(number, model));
        return modules.get(number);
    }

    public synchronized Module module(int number)
    {
        return modules.get(number);
    }

    public synchronized CMnetGatewayStandIn site(int site, String systemName)
    {
        this.site = site;
        this.systemName = systemName;
        return this;
    }

    /** A gateway of the old firmware, which knows only the old form of who-are-you. */
    public synchronized CMnetGatewayStandIn oldFirmware()
    {
        oldFirmware = true;
        return this;
    }

    /** Sets the gateway's clock, as a CMnet/IP gateway's clock is set before a time sync. */
    public synchronized CMnetGatewayStandIn setClock(long millis)
    {
        clockOffset = millis - System.currentTimeMillis();
        return this;
    }

    public synchronized long getClock()
    {
        return System.currentTimeMillis() + clockOffset;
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
        return module ? moduleAnswer(body) : gatewayAnswer(body);
    }

    private String moduleAnswer(String body)
    {
        if (body.startsWith("FF0Q") && body.length() >= 14)
        {
            timeSet = new int[]{Integer.parseInt(body.substring(4, 8), 16), Integer.parseInt(body.substring(8, 12), 16),
                    Integer.parseInt(body.substring(12, 14), 16)};
            clockOffset = DAY_ZERO.plusDays(timeSet[0]).atStartOfDay().plusMinutes(timeSet[1] % 1440).plusSeconds(timeSet[2])
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
            return null;
        }
        Module m = body.length() < 4 ? null : modules.get(Integer.parseInt(body.substring(0, 2), 16));
        if (m == null) return "n";
        int fb = BASE60.indexOf(body.charAt(2));
        String cmd = body.substring(3);
        synchronized (m)
        {
            if (cmd.equals("HD")) return frame(m.statusText(clock()));
            if (cmd.equals("Z"))
            {
                m.restart();
                return null;
            }
            if (cmd.startsWith("WRT") && cmd.length() >= 5) return hexAnswer(trendRecord(m, Integer.parseInt(cmd.substring(3, 5), 16)));
            if (cmd.startsWith("R")) return fileAnswer(m.statusFiles.get(fb), cmd.substring(1));
            if (cmd.startsWith("UP") && cmd.length() >= 3)
                return fileAnswer(m.parameterFiles.get(BASE60.indexOf(cmd.charAt(2))), cmd.substring(3));
        }
        return "n";
    }

    private String gatewayAnswer(String body)
    {
        int g = body.charAt(0) == 'z' ? Integer.parseInt(body.substring(1, 5), 16) : BASE60.indexOf(body.charAt(0));
        String cmd = body.substring(body.charAt(0) == 'z' ? 5 : 1);
        if (g != gateway) return "n";
        if (cmd.equals("1") || cmd.equals("2")) return "a";
        if (cmd.equals("0")) return oldFirmware ? "n" : frame(whoAreYou());
        if (cmd.equals("5")) return frame(hex(site, 2) + systemName + "V5");
        if (cmd.equals("4")) return frame(colorsAndPrimes());
        if ((cmd.startsWith("E") || cmd.startsWith("F")) && cmd.length() == 4)
        {
            Module m = modules.get(Integer.parseInt(cmd.substring(1, 3), 16));
            int[] output = m == null ? null : m.outputs.get(BASE60.indexOf(cmd.charAt(3)));
            if (output == null) return "n";
            return frame(cmd.startsWith("E") ? cmd.charAt(3) + hex(output[0], 1) : hex(output[1], 4));
        }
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

    /** Context 1 (clock, site, max net, address, phone sizes, info), 2 (system name), 4 (version). */
    private String whoAreYou()
    {
        int[] julian = julian(getClock());
        byte[] ip = address.getAddress();
        String s = "0111" + hex(julian[0], 4) + hex(julian[1], 4) + hex(julian[2], 2) + hex(site, 2)
                + hex(((TreeMap<Integer, Module>) modules).lastKey() + 1, 2);
        for (byte b : ip) s += hex(b & 0xFF, 2);
        s += hex(20, 2) + hex(20, 2) + hex(8, 8);   // using its assigned IP address
        return s + "02" + hex(systemName.length(), 2) + systemName + "04" + hex(2, 2) + "V6";
    }

    /** Module, FB, color and prime of each output of each module. */
    private String colorsAndPrimes()
    {
        StringBuilder s = new StringBuilder();
        for (Module m : modules.values())
            for (Map.Entry<Integer, int[]> o : m.outputs.entrySet())
                s.append(hex(m.number, 2)).append(hex(o.getKey(), 1)).append(hex(o.getValue()[0], 1)).append(hex(o.getValue()[1], 4));
        return s.toString();
    }

    /** The whole file, or "Poooossss" of it. */
    private String fileAnswer(byte[] file, String part)
    {
        if (file == null) return "n";
        int offset = 0, size = file.length;
        if (part.startsWith("P") && part.length() >= 9)
        {
            offset = Math.min(Integer.parseInt(part.substring(1, 5), 16), file.length);
            size = Math.min(Integer.parseInt(part.substring(5, 9), 16), file.length - offset);
        }
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + size; i++) s.append(hex(file[i] & 0xFF, 2));
        return hexAnswer(s.toString());
    }

    /** The channel's logged samples, the newest stamped with the gateway's clock. */
    private String trendRecord(Module m, int channel)
    {
        List<Integer> samples = m.trends.containsKey(channel) ? m.trends.get(channel) : new ArrayList<Integer>();
        int[] julian = julian(getClock());
        StringBuilder s = new StringBuilder();
        s.append(hex(samples.size() >> 8, 2)).append(hex(samples.size() & 0xFF, 2));
        s.append(hex(julian[2] << 2, 2)).append(hex(m.trendInterval, 2));
        s.append(hex(julian[0], 4)).append(hex(julian[1], 4));
        for (int sample : samples) s.append(hex(sample, 2));
        return s.toString();
    }

    private String clock()
    {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(getClock()), ZoneId.systemDefault()).withNano(0).toString();
    }

    /** CMnet date (days since day zero), time (minutes of the day) and seconds of a time. */
    private static int[] julian(long millis)
    {
        LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        return new int[]{(int) ChronoUnit.DAYS.between(DAY_ZERO, t.toLocalDate()), t.getHour() * 60 + t.getMinute(), t.getSecond()};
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
        return frame(c.toString());
    }

    /** "<" text, checksum ">" */
    private static String frame(String text)
    {
        int sum = 0xFF;
        for (int i = 0; i < text.length(); i++) sum -= text.charAt(i);
        return "<" + text + hex(sum & 0xFF, 2) + ">";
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
        gw.raiseAlarm(8, 0, '2', 0x4000);
        gw.module(8, "Stand-in module").status(15, 0x12, 0x34, 0x56, 0x78).output(3, 2, 21.5)
                .logSamples(2, 40, 41, 42, 43, 44, 45);
        System.out.println("CMnet gateway " + gateway + " stand-in on " + address.getHostAddress() + ":" + PORT);
        gw.run();
    }
}
