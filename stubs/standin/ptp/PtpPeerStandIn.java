/*
 * Stand-in for the far end of a BACnet point-to-point (PTP) serial link: a controller that takes
 * the connection the workstation asks for. It is NOT the real controller firmware: it is a small
 * program of this project that sits on one side of a socat pty pair and speaks the PTP data link
 * of the BACnet standard (clause 10):
 *   frames 0x55 0xFF, type, length (2), header CRC-8, data, data CRC-16; DLE (0x10), XON and XOFF
 *   are sent as DLE followed by the byte with its high bit set, and bare XON/XOFF are dropped;
 *   "BACnet\r" (the trigger)      -> Connect Request; a Connect Response with the right password
 *                                    connects, a wrong one gets a Disconnect Request;
 *   Data 0 / Data 1               -> acknowledged (Data Ack XON), the BACnet message inside is
 *                                    answered by its device object (standin.bacnet) in its own
 *                                    Data frames, resent until acknowledged;
 *   Heartbeat                     -> Heartbeat XON (it is never blocked; also sent on connecting);
 *   Test Request                  -> Test Response with the same data;
 *   Disconnect Request            -> Disconnect Response.
 *
 * Usage: java standin.ptp.PtpPeerStandIn PTY [PASSWORD]
 */
package standin.ptp;

import standin.bacnet.DeviceObjectResponder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PtpPeerStandIn
{
    static final int HEARTBEAT_XON = 1, DATA0 = 2, DATA1 = 3, ACK0_XOFF = 4, ACK1_XOFF = 5, ACK0_XON = 6, ACK1_XON = 7,
            CONNECT_REQ = 12, CONNECT_RESP = 13, DISCONNECT_REQ = 14, DISCONNECT_RESP = 15, TEST_REQ = 20, TEST_RESP = 21;
    private static final String TRIGGER = "BACnet\r";

    private final String password;
    private final DeviceObjectResponder device;
    private final List<String> log = new ArrayList<String>();
    private InputStream in;
    private OutputStream out;
    private volatile boolean running = true;
    private volatile boolean connected;
    private int txSequence;
    private volatile int lastAck = -1;

    /** Its device is on network 2 (MAC 0x02) behind its half of the link. */
    public PtpPeerStandIn(String password, int deviceInstance, String name)
    {
        this.password = password;
        this.device = new DeviceObjectResponder(deviceInstance, name, "PTP-STANDIN")
        {
            protected void note(String s)
            {
                PtpPeerStandIn.this.note(s);
            }
        };
        device.setSource(2, new byte[]{2});
    }

    public int getDeviceId()
    {
        return device.getDeviceId();
    }

    public boolean isConnected()
    {
        return connected;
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
        }, "PTP peer stand-in");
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

    /** Reads one octet, undoing the DLE escape and dropping bare XON/XOFF. */
    private int next() throws IOException
    {
        while (true)
        {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            if (b == 0x11 || b == 0x13) continue;
            if (b == 0x10)
            {
                int e = in.read();
                if (e < 0) throw new IOException("end of stream");
                return e & 0x7F;
            }
            return b;
        }
    }

    private void readLoop() throws IOException
    {
        StringBuilder text = new StringBuilder();
        while (running)
        {
            int b = next();
            if (b != 0x55)
            {
                // outside a frame: look for the trigger
                text.append((char) b);
                if (text.length() > TRIGGER.length()) text.deleteCharAt(0);
                if (text.toString().equals(TRIGGER))
                {
                    note("TRIGGER");
                    text.setLength(0);
                    connected = false;
                    sendFrame(CONNECT_REQ, new byte[0]);
                }
                continue;
            }
            int b2 = next();
            if (b2 != 0xFF) continue;
            int type = next(), hi = next(), lo = next(), crc = next();
            int length = (hi << 8) | lo;
            if (headerCrc(new byte[]{(byte) type, (byte) hi, (byte) lo}) != crc || length > 1500)
            {
                note("BAD HEADER");
                continue;
            }
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) data[i] = (byte) next();
            if (length > 0)
            {
                int c = (next() | (next() << 8));
                if ((dataCrc(data) ^ 0xFFFF) != c)
                {
                    note("BAD DATA CRC");
                    continue;
                }
            }
            frame(type, data);
        }
    }

    private void frame(int type, byte[] data) throws IOException
    {
        switch (type)
        {
            case CONNECT_RESP:
                String given = new String(data, "ISO-8859-1");
                if (password == null || password.equals(given))
                {
                    note("CONNECTED");
                    connected = true;
                    txSequence = 0;
                    sendFrame(HEARTBEAT_XON, new byte[0]);
                }
                else
                {
                    note("WRONG PASSWORD " + given);
                    sendFrame(DISCONNECT_REQ, new byte[0]);
                }
                break;
            case DISCONNECT_REQ:
                note("DISCONNECT");
                connected = false;
                sendFrame(DISCONNECT_RESP, new byte[0]);
                break;
            case 0:
            case HEARTBEAT_XON:
                // flow control: tell the other end it may send
                if (connected) sendFrame(HEARTBEAT_XON, new byte[0]);
                break;
            case TEST_REQ:
                sendFrame(TEST_RESP, data);
                break;
            case ACK0_XOFF:
            case ACK0_XON:
                lastAck = 0;
                break;
            case ACK1_XOFF:
            case ACK1_XON:
                lastAck = 1;
                break;
            case DATA0:
            case DATA1:
                if (!connected) break;
                note("DATA" + (type - DATA0) + " " + hex(data));
                sendFrame(type == DATA0 ? ACK0_XON : ACK1_XON, new byte[0]);
                // A resent copy with the same sequence number is answered again here. A receiver
                // that follows the standard acknowledges such a duplicate but passes its message
                // on only once.
                final byte[] answer = device.answer(data);
                if (answer != null)
                {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            transmit(answer);
                        }
                    }, "PTP peer transmit");
                    t.setDaemon(true);
                    t.start();
                }
                break;
            default:
                note("FRAME " + type);
                break;
        }
    }

    /** Sends one data frame and resends it (twice at most) until its acknowledgement comes. */
    private synchronized void transmit(byte[] data)
    {
        int sequence = txSequence;
        txSequence ^= 1;
        lastAck = -1;
        try
        {
            for (int attempt = 0; attempt < 3 && lastAck != sequence; attempt++)
            {
                sendFrame(sequence == 0 ? DATA0 : DATA1, data);
                for (int i = 0; i < 20 && lastAck != sequence; i++) Thread.sleep(50);
            }
        }
        catch (Exception e)
        {
            if (running) e.printStackTrace();
        }
        if (lastAck != sequence) note("NO ACK");
    }

    private void sendFrame(int type, byte[] data) throws IOException
    {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        byte[] header = {(byte) type, (byte) (data.length >> 8), (byte) data.length};
        f.write(0x55);
        f.write(0xFF);
        f.write(header, 0, 3);
        f.write(headerCrc(header));
        if (data.length > 0)
        {
            f.write(data, 0, data.length);
            int crc = dataCrc(data) ^ 0xFFFF;
            f.write(crc & 0xFF);
            f.write(crc >> 8);
        }
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        byte[] raw = f.toByteArray();
        for (byte b : raw)
        {
            if (b == 0x10 || b == 0x11 || b == 0x13)
            {
                escaped.write(0x10);
                escaped.write(b | 0x80);
            }
            else escaped.write(b);
        }
        synchronized (out)
        {
            out.write(escaped.toByteArray());
            out.flush();
        }
    }

    private static String hex(byte[] data)
    {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02X", b & 0xFF));
        return s.toString();
    }

    /** The header CRC-8 of the standard (x^8 + x^7 + 1), one's complement. */
    static int headerCrc(byte[] bytes)
    {
        int crc = 0xFF;
        for (byte b : bytes)
        {
            int c = (crc ^ b) & 0xFF;
            c = c ^ (c << 1) ^ (c << 2) ^ (c << 3) ^ (c << 4) ^ (c << 5) ^ (c << 6) ^ (c << 7);
            crc = ((c & 0xFE) ^ ((c >> 8) & 1)) & 0xFF;
        }
        return ~crc & 0xFF;
    }

    /** The data CRC-16 of the standard (CRC-CCITT, reflected), before the complement. */
    static int dataCrc(byte[] bytes)
    {
        int crc = 0xFFFF;
        for (byte b : bytes)
        {
            int low = (crc ^ b) & 0xFF;
            crc = (crc >> 8) ^ (low << 8) ^ (low << 3) ^ (low << 12) ^ (low >> 4) ^ (low & 0x0F) ^ ((low & 0x0F) << 7);
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static void main(String[] args) throws Exception
    {
        PtpPeerStandIn peer = new PtpPeerStandIn(args.length > 1 ? args[1] : null, 2002, "PtpPeer2002");
        peer.serve(args[0]);
        System.out.println("PTP peer stand-in on " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
