/*
 * Stand-in for an MS/TP USB dongle with one controller on its MS/TP trunk. It is NOT the real
 * dongle firmware: it is a small program of this project that sits on one side of a socat pty pair
 * and speaks the dongle's framing (0x55 0xAA 0x22 0xAB, message length (2, whole frame), command,
 * subcommand, data, 16-bit byte sum of everything before it, high byte first):
 *   0x10 0x01 start (baud rate, network, station...)   -> ACK (0x06)
 *   0x10 0x03 shutdown                                  -> ACK
 *   0x10 0x04 transmit NPDU (31-byte address block + NPDU) -> ACK; the NPDU goes to the trunk,
 *             where the controller (standin.bacnet.DeviceObjectResponder at its own station)
 *             answers what is broadcast or sent to its station
 *   0x10 0x05 receive                                   -> ACK carrying the next NPDU heard on the
 *             trunk (31-byte address block + NPDU), or NACK (0x15) when there is none
 * Anything else, or a bad sum, gets a NACK.
 *
 * Usage: java standin.mstp.MstpDongleStandIn PTY [STATION DEVICE-INSTANCE]
 */
package standin.mstp;

import standin.bacnet.DeviceObjectResponder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MstpDongleStandIn
{
    private final int controllerStation;
    private final DeviceObjectResponder controller;
    private final LinkedList<byte[]> heard = new LinkedList<byte[]>();
    private final List<String> log = new ArrayList<String>();
    private int network = -1, hostStation = -1, sequence;
    private InputStream in;
    private OutputStream out;
    private volatile boolean running = true;

    public MstpDongleStandIn(int controllerStation, int deviceInstance, String name)
    {
        this.controllerStation = controllerStation;
        this.controller = new DeviceObjectResponder(deviceInstance, name, "MSTP-STANDIN")
        {
            protected void note(String s)
            {
                MstpDongleStandIn.this.note(s);
            }
        };
    }

    public int getDeviceId()
    {
        return controller.getDeviceId();
    }

    /** The network and host station the dongle was started with (-1 before the start). */
    public synchronized int[] getStart()
    {
        return new int[]{network, hostStation};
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
                    readLoop();
                }
                catch (IOException e)
                {
                    if (running) e.printStackTrace();
                }
            }
        }, "MS/TP dongle stand-in");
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

    private void readLoop() throws IOException
    {
        int[] preamble = {0x55, 0xAA, 0x22, 0xAB};
        while (running)
        {
            int matched = 0;
            while (matched < 4)
            {
                int b = next();
                matched = b == preamble[matched] ? matched + 1 : (b == 0x55 ? 1 : 0);
            }
            int length = (next() << 8) | next();
            if (length < 10 || length > 2000) continue;
            byte[] frame = new byte[length];
            frame[0] = 0x55;
            frame[1] = (byte) 0xAA;
            frame[2] = 0x22;
            frame[3] = (byte) 0xAB;
            frame[4] = (byte) (length >> 8);
            frame[5] = (byte) length;
            for (int i = 6; i < length; i++) frame[i] = (byte) next();
            int sum = sum(frame, length - 2);
            if (((frame[length - 2] & 0xFF) << 8 | (frame[length - 1] & 0xFF)) != sum)
            {
                note("BAD SUM");
                send(0x15, 2, new byte[0]);
                continue;
            }
            byte[] data = new byte[length - 10];
            System.arraycopy(frame, 8, data, 0, data.length);
            command(frame[6] & 0xFF, frame[7] & 0xFF, data);
        }
    }

    private void command(int command, int sub, byte[] data) throws IOException
    {
        if (command != 0x10)
        {
            send(0x15, 1, new byte[0]);
            return;
        }
        switch (sub)
        {
            case 0x01:
            case 0x02:
                synchronized (this)
                {
                    network = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
                    hostStation = data[6] & 0xFF;
                }
                note("START network " + network + " station " + hostStation);
                send(0x06, 0, new byte[0]);
                break;
            case 0x03:
                note("SHUTDOWN");
                send(0x06, 0, new byte[0]);
                break;
            case 0x04:
            {
                int destStation = data[4] & 0xFF;
                int npduLength = (data[21] & 0xFF) << 8 | (data[22] & 0xFF);
                byte[] npdu = new byte[Math.min(npduLength, data.length - 31)];
                System.arraycopy(data, 31, npdu, 0, npdu.length);
                send(0x06, 0, new byte[0]);
                if (destStation != controllerStation && destStation != 0xFF) break;
                byte[] answer = controller.answer(npdu);
                if (answer != null) synchronized (heard)
                {
                    heard.add(answer);
                }
                break;
            }
            case 0x05:
            {
                byte[] npdu;
                synchronized (heard)
                {
                    npdu = heard.poll();
                }
                if (npdu == null)
                {
                    send(0x15, 0, new byte[0]);
                    break;
                }
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(6); // not expecting a reply
                address(r, network, hostStation);
                address(r, network, controllerStation);
                r.write(npdu.length >> 8);
                r.write(npdu.length);
                int seq = ++sequence;
                for (int i = 3; i >= 0; i--) r.write(seq >> (8 * i));
                r.write(new byte[4], 0, 4);
                r.write(npdu, 0, npdu.length);
                send(0x06, 0, r.toByteArray());
                break;
            }
            default:
                send(0x15, 1, new byte[0]);
        }
    }

    private static void address(ByteArrayOutputStream r, int network, int station)
    {
        r.write(network >> 8);
        r.write(network);
        r.write(1);
        r.write(station);
        r.write(new byte[6], 0, 6);
    }

    private static int sum(byte[] b, int n)
    {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i] & 0xFF;
        return s & 0xFFFF;
    }

    private void send(int command, int sub, byte[] data) throws IOException
    {
        int length = 10 + data.length;
        byte[] frame = new byte[length];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = 0x22;
        frame[3] = (byte) 0xAB;
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) length;
        frame[6] = (byte) command;
        frame[7] = (byte) sub;
        System.arraycopy(data, 0, frame, 8, data.length);
        int s = sum(frame, length - 2);
        frame[length - 2] = (byte) (s >> 8);
        frame[length - 1] = (byte) s;
        synchronized (out)
        {
            out.write(frame);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception
    {
        int station = args.length > 1 ? Integer.parseInt(args[1]) : 5;
        int instance = args.length > 2 ? Integer.parseInt(args[2]) : 481641;
        MstpDongleStandIn dongle = new MstpDongleStandIn(station, instance, "MstpDevice" + instance);
        dongle.serve(args[0]);
        System.out.println("MS/TP dongle stand-in on " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
