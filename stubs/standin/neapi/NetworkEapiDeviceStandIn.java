/*
 * Stand-in for a module's network EAPI (its IP setup interface on the local RS-232 port). It is
 * NOT the real module firmware: it is a small program of this project that sits on one side of a
 * socat pty pair and answers the brace-framed commands the IP setup tools send:
 *   {0WS VAR value CS}  set IPAD (IP address), IPSM (subnet mask), IPGW (gateway) or UDPP (port)
 *   {0WG VAR CS}        get a value         {0WD VAR CS}  delete a value
 *   {0WM CS}            modstat             {0WR CS}      reset (takes the values set)
 * CS is two hex digits, 255 minus the character sum of the body. Answers are "<text CS>", with
 * the checksum over the text and the space after it; return codes are E0 (done), E1 (unknown
 * command), E2 (unknown variable), E3 (bad value), E4 (done, takes effect after a reset) and
 * E5 (bad checksum). An IP address or port that is set takes effect only after a reset; the
 * subnet mask and the gateway take effect at once.
 *
 * Usage: java standin.neapi.NetworkEapiDeviceStandIn PTY   (prints each command and its answer)
 */
package standin.neapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkEapiDeviceStandIn
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final Map<String, String> pending = new LinkedHashMap<String, String>();
    private final List<String> log = new ArrayList<String>();
    private int resets;
    private InputStream in;
    private OutputStream out;
    private volatile boolean running = true;

    public NetworkEapiDeviceStandIn(String ip, String mask, String gateway, int port)
    {
        values.put("IPAD", ip);
        values.put("IPSM", mask);
        values.put("IPGW", gateway);
        values.put("UDPP", Integer.toString(port));
    }

    public synchronized String get(String variable)
    {
        return values.get(variable);
    }

    public synchronized int getResets()
    {
        return resets;
    }

    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    public static String checksum(String s)
    {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) sum += s.charAt(i);
        String cs = Integer.toHexString((255 - sum % 256) & 0xFF).toUpperCase();
        return cs.length() < 2 ? "0" + cs : cs;
    }

    private static String reply(String text)
    {
        return "<" + text + " " + checksum(text + " ") + ">";
    }

    private static boolean isAddress(String s)
    {
        String[] parts = s.split("\\.");
        if (parts.length != 4) return false;
        for (String p : parts)
        {
            try
            {
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return true;
    }

    /** Decodes one "{...}" command and gives its "<...>" answer. */
    public synchronized String answer(String frame)
    {
        String result = decide(frame);
        log.add(frame + " -> " + result);
        System.out.println(frame + " -> " + result);
        return result;
    }

    private String decide(String frame)
    {
        if (!frame.startsWith("{") || !frame.endsWith("}") || frame.length() < 4) return reply("E1");
        String body = frame.substring(1, frame.length() - 3);
        if (!checksum(body).equals(frame.substring(frame.length() - 3, frame.length() - 1))) return reply("E5");
        String[] words = body.trim().split(" +");
        String cmd = words[0];
        if (cmd.equals("0WM"))
            return reply("Stand-in module  IP " + values.get("IPAD") + ":" + values.get("UDPP") + "  mask " + values.get("IPSM")
                    + "  gateway " + values.get("IPGW") + "  resets " + resets);
        if (cmd.equals("0WR"))
        {
            values.putAll(pending);
            pending.clear();
            resets++;
            return reply("E0");
        }
        if (!cmd.equals("0WS") && !cmd.equals("0WG") && !cmd.equals("0WD")) return reply("E1");
        if (words.length < 2 || !java.util.Arrays.asList("IPAD", "IPSM", "IPGW", "UDPP").contains(words[1])) return reply("E2");
        String var = words[1];
        if (cmd.equals("0WG"))
        {
            String v = values.get(var);
            return v == null ? reply("E2") : reply(v);
        }
        if (cmd.equals("0WD"))
        {
            values.remove(var);
            pending.remove(var);
            return reply("E0");
        }
        if (words.length < 3) return reply("E3");
        String value = words[2];
        if (var.equals("UDPP"))
        {
            try
            {
                int port = Integer.parseInt(value);
                if (port < 1 || port > 65535) return reply("E3");
            }
            catch (NumberFormatException e)
            {
                return reply("E3");
            }
        }
        else if (!isAddress(value)) return reply("E3");
        if (var.equals("IPAD") || var.equals("UDPP"))
        {
            pending.put(var, value);
            return reply("E4");
        }
        values.put(var, value);
        return reply("E0");
    }

    /** Serves the commands that arrive on the pty until close. */
    public void serve(String ptyPath) throws IOException
    {
        in = new FileInputStream(ptyPath);
        out = new FileOutputStream(ptyPath);
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                StringBuilder frame = new StringBuilder();
                try
                {
                    int c;
                    while (running && (c = in.read()) != -1)
                    {
                        if (c == '{') frame.setLength(0);
                        frame.append((char) c);
                        if (c == '}')
                        {
                            out.write(answer(frame.toString()).getBytes("ISO-8859-1"));
                            out.flush();
                            frame.setLength(0);
                        }
                    }
                }
                catch (IOException e)
                {
                    if (running) e.printStackTrace();
                }
            }
        }, "NEAPI stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        running = false;
        try
        {
            if (in != null) in.close();
            if (out != null) out.close();
        }
        catch (IOException e)
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        NetworkEapiDeviceStandIn device = new NetworkEapiDeviceStandIn("10.0.0.5", "255.255.255.0", "10.0.0.1", 47808);
        device.serve(args[0]);
        System.out.println("Network EAPI stand-in on " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
