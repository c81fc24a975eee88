/*
 * Stand-in for a controller on the local R-net port (the Rnet host a BACnet-over-Rnet link talks
 * to). It is NOT the real controller firmware: it is a small program of this project that sits on
 * one side of a socat pty pair, reads R-net frames (0x55 0xFF, type, destination, source, length,
 * header CRC-8, data, data CRC-16; framed by standin.bacview.ControllerStandIn.frame) and answers:
 *   0xB9 host id request        -> 0xBA: network (2 bytes), MAC length, MAC, device id (4 bytes)
 *   0xB4-0xB7 BACnet data       -> answered with 0xB5 data frames by its device object
 *                                  (standin.bacnet.DeviceObjectResponder: Who-Is, ReadProperty,
 *                                  AtomicReadFile of its modstat)
 * An unconfigured host (network 0) answers data frames with 0xB8 instead.
 *
 * Usage: java standin.rnet.RnetHostStandIn PTY [NETWORK MAC DEVICE-INSTANCE NAME]
 */
package standin.rnet;

import standin.bacnet.DeviceObjectResponder;
import standin.bacview.ControllerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RnetHostStandIn
{
    private final int network, mac, deviceId;
    private final DeviceObjectResponder device;
    private final List<String> log = new ArrayList<String>();
    private InputStream in;
    private OutputStream out;
    private volatile boolean running = true;

    public RnetHostStandIn(int network, int mac, int deviceInstance, String name)
    {
        this.network = network;
        this.mac = mac;
        this.device = new DeviceObjectResponder(deviceInstance, name, "RNET-STANDIN")
        {
            protected void note(String s)
            {
                RnetHostStandIn.this.note(s);
            }
        };
        this.deviceId = device.getDeviceId();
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
        if (type < 0xB4 || type > 0xB7) return; // 0xB4/0xB5 are sent when broadcasts are suppressed
        if (network == 0)
        {
            send(0xB8, source, new byte[0]);
            return;
        }
        byte[] answer = device.answer(data);
        if (answer != null) send(0xB5, source, answer);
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
