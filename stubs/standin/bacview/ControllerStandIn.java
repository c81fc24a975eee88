/*
 * Stand-in for the controller at the other end of a Virtual BACview serial link. It is NOT the
 * real controller firmware: it is a small program of this project that sits on one side of a
 * socat pty pair and speaks the link as the Virtual BACview expects it. It frames every message
 * in the R-net frame (0x55 0xFF, type, destination, source, length, header CRC, data, data CRC),
 * polls the BACview with 0xAC wrapper requests, answers the power-up reset (NAK "00" -> 'A'),
 * sends display commands (clear, move cursor, define characters, entry mode, display on/off and
 * characters) in 'G' requests and output on/off in 'h'/'l' requests, reads the 0xAD responses and
 * answers each 0xAE key report with a 0xAF frame. Every key press and release it receives is
 * reported on standard output and kept for callers.
 *
 * Usage: java standin.bacview.ControllerStandIn PTY [ADDRESS]
 * then type commands on standard input, one a line:
 *   text ROW COLUMN WORDS...   write WORDS at ROW/COLUMN (both from 0)
 *   clear                      clear the display
 *   display on|off [cursor]    display on or off, with or without the cursor shown
 *   entry increment|shift      entry mode set
 *   define ADDRESS BYTE...     define a character (decimal pattern bytes)
 *   output on|off N            output 1 alarm LED, 2 horn, 3 backlight
 *   quit
 */
package standin.bacview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ControllerStandIn
{
    public static final byte FRAME_REQUEST = (byte) 0xAC;
    public static final byte FRAME_RESPONSE = (byte) 0xAD;
    public static final byte FRAME_BUTTON_REPORT = (byte) 0xAE;
    public static final byte FRAME_BUTTON_RESPONSE = (byte) 0xAF;

    private static final byte CONTROLLER_ADDRESS = 0;
    private static final long RESPONSE_WAIT = 300;
    private static final long POLL_PERIOD = 250;

    /** Key codes of the keypad, index = code. */
    private static final String[] KEY_NAMES = {
        "?", "F1", "F2", "F3", "F4", "1", "2", "3", "4", "5", "MUTE", "6", "7", "8", "9", "0",
        ".", "UP", "LEFT", "DOWN", "RIGHT", "FN", "ENTER"
    };

    private final byte bacviewAddress;
    private final InputStream in;
    private final OutputStream out;
    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<byte[]>();
    private final BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
    private final BlockingDeque<byte[]> requests = new LinkedBlockingDeque<byte[]>();
    private final List<String> log = new ArrayList<String>();
    private volatile boolean running = true;
    private volatile boolean resetDone = false;

    public ControllerStandIn(String ptyPath, byte bacviewAddress) throws IOException
    {
        this.bacviewAddress = bacviewAddress;
        this.in = new FileInputStream(ptyPath);
        this.out = new FileOutputStream(ptyPath);
    }

    public void start()
    {
        Thread reader = new Thread(this::readLoop, "stand-in reader");
        reader.setDaemon(true);
        reader.start();
        Thread master = new Thread(this::masterLoop, "stand-in master");
        master.setDaemon(true);
        master.start();
    }

    public void close()
    {
        running = false;
        try { in.close(); } catch (IOException e) { }
        try { out.close(); } catch (IOException e) { }
    }

    /** True once the BACview has asked for and received the power-up reset. */
    public boolean isResetDone()
    {
        return resetDone;
    }

    /** Waits for the next key press or release, e.g. "PRESS ENTER"; null on timeout. */
    public String awaitKey(long timeoutMillis) throws InterruptedException
    {
        return keys.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    // ---------------------------------------------------------------- display and output commands

    public void clear()
    {
        queueDisplay(1, new int[] { 0x01 }, new byte[0]);
    }

    /** Rows are pairs of lines on LCDs 1, 2, ...: row 0 and 1 on LCD 1, row 2 and 3 on LCD 2. */
    public void writeText(int row, int column, String text)
    {
        int lcd = row / 2 + 1;
        int address = (row % 2) * 0x40 + column;
        byte[] characters = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int done = 0;
        do
        {
            int count = Math.min(30, characters.length - done);
            byte[] part = new byte[count];
            System.arraycopy(characters, done, part, 0, count);
            queueDisplay(lcd, new int[] { 0x80 | (address + done) }, part);
            done += count;
        }
        while (done < characters.length);
    }

    public void displayOnOff(boolean displayOn, boolean cursorShown)
    {
        queueDisplay(1, new int[] { 0x08 | (displayOn ? 0x04 : 0) | (cursorShown ? 0x02 : 0) }, new byte[0]);
    }

    public void entryMode(boolean shift)
    {
        queueDisplay(1, new int[] { shift ? 0x07 : 0x06 }, new byte[0]);
    }

    /** Sets the character generator address, then sends the pattern bytes as data. */
    public void defineCharacter(int address, byte[] pattern)
    {
        queueDisplay(1, new int[] { 0x40 | (address & 0x3F) }, pattern);
    }

    public void output(int number, boolean on)
    {
        byte[] body = hex(number);
        requests.add(optomux(on ? 'h' : 'l', body));
    }

    private void queueDisplay(int lcd, int[] commands, byte[] characters)
    {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (int command : commands)
        {
            byte[] h = hex(command);
            pairs.write(h[0] | 0x80);
            pairs.write(h[1] | 0x80);
        }
        for (byte character : characters)
        {
            byte[] h = hex(character & 0xFF);
            pairs.write(h[0]);
            pairs.write(h[1]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] l = hex(lcd);
        body.write(l[0]);
        body.write(l[1]);
        // the length counts the pairs and the two check sum characters
        byte[] n = hex(pairs.size() + 2);
        body.write(n[0]);
        body.write(n[1]);
        byte[] p = pairs.toByteArray();
        body.write(p, 0, p.length);
        requests.add(optomux('G', body.toByteArray()));
    }

    // ---------------------------------------------------------------- master side

    private void masterLoop()
    {
        while (running)
        {
            try
            {
                byte[] request = resetDone ? requests.poll(POLL_PERIOD, TimeUnit.MILLISECONDS) : null;
                if (request == null)
                {
                    request = optomux('?', new byte[0]);
                }
                else if (!resetDone)
                {
                    requests.addFirst(request);
                    request = optomux('?', new byte[0]);
                }
                byte[] reply = transact(request);
                if (reply == null)
                {
                    if (!resetDone) Thread.sleep(POLL_PERIOD);
                    continue;
                }
                if (reply.length >= 3 && reply[0] == 'N' && reply[1] == '0' && reply[2] == '0')
                {
                    // power-up clear, which the BACview does not answer, then identify
                    send(FRAME_REQUEST, bacviewAddress, optomux('A', new byte[0]));
                    Thread.sleep(50);
                    transact(optomux('F', new byte[0]));
                    resetDone = true;
                    report("RESET done");
                    // a request refused for the reset is sent again
                    if (request[3] != '?') requests.addFirst(request);
                }
                else if (!resetDone && reply[0] == 'A')
                {
                    resetDone = true;
                }
                if (request[3] == '?') Thread.sleep(POLL_PERIOD);
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (IOException e)
            {
                if (running) report("ERROR " + e.getMessage());
                return;
            }
        }
    }

    private byte[] transact(byte[] request) throws IOException, InterruptedException
    {
        responses.clear();
        send(FRAME_REQUEST, bacviewAddress, request);
        return responses.poll(RESPONSE_WAIT, TimeUnit.MILLISECONDS);
    }

    /** '>' "00" command body checksum '\r'; the checksum sums the bytes after '>'. */
    private static byte[] optomux(char command, byte[] body)
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write('>');
        message.write('0');
        message.write('0');
        message.write(command);
        message.write(body, 0, body.length);
        byte[] soFar = message.toByteArray();
        int sum = 0;
        for (int i = 1; i < soFar.length; i++) sum += soFar[i] & 0xFF;
        byte[] check = hex(sum & 0xFF);
        message.write(check[0]);
        message.write(check[1]);
        message.write('\r');
        return message.toByteArray();
    }

    private static byte[] hex(int value)
    {
        String s = String.format("%02X", value & 0xFF);
        return new byte[] { (byte) s.charAt(0), (byte) s.charAt(1) };
    }

    private synchronized void send(byte type, byte destination, byte[] data) throws IOException
    {
        out.write(frame(type, destination, CONTROLLER_ADDRESS, data));
        out.flush();
    }

    // ---------------------------------------------------------------- framing

    public static byte[] frame(byte type, byte destination, byte source, byte[] data)
    {
        byte[] header = { type, destination, source, (byte) (data.length >> 8), (byte) data.length };
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x55);
        frame.write(0xFF);
        frame.write(header, 0, header.length);
        frame.write(headerCrc(header));
        if (data.length > 0)
        {
            frame.write(data, 0, data.length);
            int crc = dataCrc(data, data.length) ^ 0xFFFF;
            frame.write(crc & 0xFF);
            frame.write((crc >> 8) & 0xFF);
        }
        return frame.toByteArray();
    }

    /** The header CRC-8 of the MS/TP frame (x^8 + x^7 + 1), one's complement. */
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

    /** The data CRC-16 of the MS/TP frame (CRC-CCITT, reflected), before the complement. */
    static int dataCrc(byte[] bytes, int length)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++)
        {
            int low = (crc ^ bytes[i]) & 0xFF;
            crc = (crc >> 8) ^ (low << 8) ^ (low << 3) ^ (low << 12) ^ (low >> 4) ^ (low & 0x0F) ^ ((low & 0x0F) << 7);
            crc &= 0xFFFF;
        }
        return crc;
    }

    private void readLoop()
    {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        try
        {
            int count;
            while (running && (count = in.read(chunk)) > 0)
            {
                pending.write(chunk, 0, count);
                byte[] bytes = pending.toByteArray();
                int used = parse(bytes);
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        }
        catch (IOException e)
        {
            if (running) report("ERROR " + e.getMessage());
        }
    }

    /** Handles the whole frames in bytes and returns how many bytes were used. */
    private int parse(byte[] bytes)
    {
        int at = 0;
        while (true)
        {
            while (at + 1 < bytes.length && !((bytes[at] & 0xFF) == 0x55 && (bytes[at + 1] & 0xFF) == 0xFF)) at++;
            if (at + 8 > bytes.length) return Math.min(at, bytes.length);
            byte[] header = { bytes[at + 2], bytes[at + 3], bytes[at + 4], bytes[at + 5], bytes[at + 6] };
            if (headerCrc(header) != (bytes[at + 7] & 0xFF))
            {
                at++;
                continue;
            }
            int length = ((bytes[at + 5] & 0xFF) << 8) | (bytes[at + 6] & 0xFF);
            int total = 8 + (length > 0 ? length + 2 : 0);
            if (at + total > bytes.length) return at;
            byte[] data = new byte[length];
            System.arraycopy(bytes, at + 8, data, 0, length);
            if (length > 0)
            {
                int crc = dataCrc(data, length) ^ 0xFFFF;
                if ((crc & 0xFF) != (bytes[at + 8 + length] & 0xFF) || ((crc >> 8) & 0xFF) != (bytes[at + 9 + length] & 0xFF))
                {
                    report("BAD FRAME data check");
                    at += 2;
                    continue;
                }
            }
            handle(header[0], header[1], header[2], data);
            at += total;
        }
    }

    private void handle(byte type, byte destination, byte source, byte[] data)
    {
        if (destination != CONTROLLER_ADDRESS) return;
        if (type == FRAME_RESPONSE)
        {
            report("RESPONSE " + printable(data));
            responses.add(data);
        }
        else if (type == FRAME_BUTTON_REPORT && data.length >= 6 && data[0] == '>')
        {
            int code = Character.digit(data[4], 16) * 16 + Character.digit(data[5], 16);
            String name = code > 0 && code < KEY_NAMES.length ? KEY_NAMES[code] : "code " + code;
            String event = (data[3] == 'U' ? "PRESS " : data[3] == 'V' ? "RELEASE " : "KEY(" + (char) data[3] + ") ") + name;
            try
            {
                send(FRAME_BUTTON_RESPONSE, source, new byte[] { 'A', '\r' });
            }
            catch (IOException e)
            {
                report("ERROR " + e.getMessage());
            }
            report("KEY " + event);
            keys.add(event);
        }
    }

    private static String printable(byte[] data)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
        {
            if (b >= 32 && b < 127) text.append((char) b);
            else text.append(String.format("<%02X>", b & 0xFF));
        }
        return text.toString();
    }

    private synchronized void report(String line)
    {
        log.add(line);
        System.out.println(line);
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: ControllerStandIn PTY [BACVIEW_ADDRESS]");
            System.exit(2);
        }
        byte address = args.length > 1 ? (byte) Integer.parseInt(args[1]) : (byte) 0x60;
        ControllerStandIn standIn = new ControllerStandIn(args[0], address);
        standIn.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null)
        {
            String[] words = line.trim().split("\\s+", 4);
            try
            {
                switch (words[0])
                {
                    case "text": standIn.writeText(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : ""); break;
                    case "clear": standIn.clear(); break;
                    case "display": standIn.displayOnOff(!"off".equals(words[1]), line.contains("cursor")); break;
                    case "entry": standIn.entryMode("shift".equals(words[1])); break;
                    case "define":
                    {
                        String[] values = line.trim().split("\\s+");
                        byte[] pattern = new byte[values.length - 2];
                        for (int i = 2; i < values.length; i++) pattern[i - 2] = (byte) Integer.parseInt(values[i]);
                        standIn.defineCharacter(Integer.parseInt(values[1]), pattern);
                        break;
                    }
                    case "output": standIn.output(Integer.parseInt(words[2]), "on".equals(words[1])); break;
                    case "quit": standIn.close(); System.exit(0); break;
                    case "": break;
                    default: System.out.println("unknown command: " + words[0]);
                }
            }
            catch (RuntimeException e)
            {
                System.out.println("bad command: " + line);
            }
        }
        // keep serving keys when standard input is closed
        while (true) Thread.sleep(1000);
    }
}
