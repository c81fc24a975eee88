/*
 * Stand-in for a controller on the local R-net port (the Rnet host a BACnet-over-Rnet link talks
 * to). It is NOT the real controller firmware: it is a small program of this project that sits on
 * one side of a socat pty pair, reads R-net frames (0x55 0xFF, type, destination, source, length,
 * header CRC-8, data, data CRC-16; framed by standin.bacview.ControllerStandIn.frame) and answers:
 *   0xB9 host id request        -> 0xBA: network (2 bytes), MAC length, MAC, device id (4 bytes)
 *   0xB6/0xB7 BACnet data       -> decodes the NPDU and APDU and answers with 0xB5 data frames:
 *       Who-Is (in range)       -> I-Am of its device object
 *       ReadProperty            -> ComplexACK with the value from its own device object
 *                                  (object-identifier, object-name, model-name, vendor-name,
 *                                  description), or an Error for unknown objects and properties
 * An unconfigured host (network 0) answers data frames with 0xB8 instead.
 *
 * Usage: java standin.rnet.RnetHostStandIn PTY [NETWORK MAC DEVICE-INSTANCE NAME]
 */
package standin.rnet;

import standin.bacview.ControllerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RnetHostStandIn
{
    private static final int DEVICE_TYPE = 8;
    private final int network, mac, deviceId;
    private final Map<Integer, String> strings = new LinkedHashMap<Integer, String>();
    private final List<String> log = new ArrayList<String>();
    private InputStream in;
    private OutputStream out;
    private volatile boolean running = true;

    public RnetHostStandIn(int network, int mac, int deviceInstance, String name)
    {
        this.network = network;
        this.mac = mac;
        this.deviceId = (DEVICE_TYPE << 22) | deviceInstance;
        strings.put(77, name);
        strings.put(70, "RNET-STANDIN");
        strings.put(121, "Stand-in");
        strings.put(28, "Controller on the local port");
    }

    public int getDeviceId()
    {
        return deviceId;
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

    public void serve(String ptyPath) throws IOException
    {
        in = new FileInputStream(ptyPath);
        out = new FileOutputStream(ptyPath);
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    readFrames();
                }
                catch (IOException e)
                {
                    if (running) e.printStackTrace();
                }
            }
        }, "Rnet host stand-in");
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

    private int next() throws IOException
    {
        int b = in.read();
        if (b < 0) throw new IOException("end of stream");
        return b;
    }

    private void readFrames() throws IOException
    {
        while (running)
        {
            if (next() != 0x55) continue;
            int b = next();
            while (b == 0x55) b = next();
            if (b != 0xFF) continue;
            byte[] header = new byte[5];
            for (int i = 0; i < 5; i++) header[i] = (byte) next();
            int crc = next();
            int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
            if (length > 1500)
            {
                note("BAD LENGTH");
                continue;
            }
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) data[i] = (byte) next();
            byte[] framed = ControllerStandIn.frame(header[0], header[1], header[2], data);
            if ((framed[7] & 0xFF) != crc)
            {
                note("BAD HEADER CRC");
                continue;
            }
            if (length > 0)
            {
                int lo = next(), hi = next();
                if ((framed[framed.length - 2] & 0xFF) != lo || (framed[framed.length - 1] & 0xFF) != hi)
                {
                    note("BAD DATA CRC");
                    continue;
                }
            }
            handle(header[0] & 0xFF, header[2], data);
        }
    }

    private void send(int type, byte destination, byte[] data) throws IOException
    {
        synchronized (out)
        {
            out.write(ControllerStandIn.frame((byte) type, destination, (byte) mac, data));
            out.flush();
        }
    }

    private void handle(int type, byte source, byte[] data) throws IOException
    {
        if (type == 0xB9)
        {
            note("HOST ID");
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(network >> 8);
            r.write(network);
            r.write(1);
            r.write(mac);
            for (int i = 3; i >= 0; i--) r.write(deviceId >> (8 * i));
            send(0xBA, source, r.toByteArray());
            return;
        }
        if (type != 0xB6 && type != 0xB7) return;
        if (network == 0)
        {
            send(0xB8, source, new byte[0]);
            return;
        }
        byte[] answer = bacnet(data);
        if (answer != null) send(0xB5, source, answer);
    }

    /** Decodes the NPDU and APDU of one BACnet message and gives the answering NPDU, or null. */
    byte[] bacnet(byte[] d)
    {
        if (d.length < 2 || d[0] != 1) return null;
        int control = d[1] & 0xFF, at = 2;
        if ((control & 0x80) != 0) return null; // network layer message
        if ((control & 0x20) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x08) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x20) != 0) at++;
        int pduType = (d[at] & 0xF0) >> 4;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(1);
        r.write(0);
        if (pduType == 1 && d[at + 1] == 8) // Who-Is
        {
            long low = 0, high = 0x3FFFFF;
            int p = at + 2;
            if (p < d.length)
            {
                int n = d[p] & 0x07;
                low = unsigned(d, p + 1, n);
                p += 1 + n;
                n = d[p] & 0x07;
                high = unsigned(d, p + 1, n);
            }
            int instance = deviceId & 0x3FFFFF;
            note("WHO-IS " + low + "-" + high);
            if (instance < low || instance > high) return null;
            r.write(0x10);
            r.write(0x00);
            r.write(0xC4);
            putInt(r, deviceId, 4);
            r.write(0x22);
            putInt(r, 480, 2);
            r.write(0x91);
            r.write(3); // no segmentation
            r.write(0x21);
            r.write(24);
            return r.toByteArray();
        }
        if (pduType != 0) return null;
        int invokeId = d[at + 2] & 0xFF, service = d[at + 3] & 0xFF;
        int p = at + 4;
        if (service != 12) return error(r, invokeId, service, 5, 0); // services: unrecognized-service
        int objectId = (int) unsigned(d, p + 1, 4);
        p += 5;
        int n = d[p] & 0x07;
        int property = (int) unsigned(d, p + 1, n);
        note("READ " + Integer.toHexString(objectId) + " property " + property);
        if (objectId != deviceId && objectId != ((DEVICE_TYPE << 22) | 0x3FFFFF))
            return error(r, invokeId, service, 1, 31); // object: unknown-object
        r.write(0x30);
        r.write(invokeId);
        r.write(service);
        r.write(0x0C);
        putInt(r, deviceId, 4);
        if (property < 256)
        {
            r.write(0x19);
            r.write(property);
        }
        else
        {
            r.write(0x1A);
            putInt(r, property, 2);
        }
        r.write(0x3E);
        if (property == 75)
        {
            r.write(0xC4);
            putInt(r, deviceId, 4);
        }
        else if (strings.containsKey(property))
        {
            byte[] s = strings.get(property).getBytes();
            int len = s.length + 1;
            if (len <= 4) r.write(0x70 | len);
            else
            {
                r.write(0x75);
                r.write(len);
            }
            r.write(0); // ANSI X3.4
            r.write(s, 0, s.length);
        }
        else return error(new ByteArrayOutputStream(), invokeId, service, 2, 32, true); // property: unknown-property
        r.write(0x3F);
        return r.toByteArray();
    }

    private static byte[] error(ByteArrayOutputStream r, int invokeId, int service, int errorClass, int errorCode)
    {
        return error(r, invokeId, service, errorClass, errorCode, false);
    }

    private static byte[] error(ByteArrayOutputStream r, int invokeId, int service, int errorClass, int errorCode, boolean fresh)
    {
        if (fresh)
        {
            r.write(1);
            r.write(0);
        }
        r.write(0x50);
        r.write(invokeId);
        r.write(service);
        r.write(0x91);
        r.write(errorClass);
        r.write(0x91);
        r.write(errorCode);
        return r.toByteArray();
    }

    private static long unsigned(byte[] d, int at, int n)
    {
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (d[at + i] & 0xFF);
        return v;
    }

    private static void putInt(ByteArrayOutputStream out, int v, int n)
    {
        for (int i = n - 1; i >= 0; i--) out.write(v >> (8 * i));
    }

    public static void main(String[] args) throws Exception
    {
        RnetHostStandIn host = args.length >= 5
                ? new RnetHostStandIn(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4])
                : new RnetHostStandIn(1, 5, 481641, "RnetHost481641");
        host.serve(args[0]);
        System.out.println("Rnet host stand-in on " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
