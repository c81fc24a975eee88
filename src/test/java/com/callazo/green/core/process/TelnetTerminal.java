package com.callazo.green.core.process;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.services.RunmodeItems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.fail;

/**
 * A telnet connection on loopback to the operator shell that Telnetd (the static.telnetd runmode
 * item) serves: lines out, the text up to an expected mark back. For the tests of the commands.
 */
public final class TelnetTerminal implements AutoCloseable
{
    public static final String PROMPT = "]$ ";
    /** The prompt of an operator who holds the unrestricted manual commands privilege. */
    public static final String UNRESTRICTED_PROMPT = "]# ";

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /** Starts Telnetd, as the WEBSERVER runmode's static.telnetd item starts it, on a free telnet.port: that port, once it takes connections. */
    public static int startTelnetd() throws Exception
    {
        int port;
        // Port 0 lets the OS choose a free port. The probe closes so Telnetd can bind it.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        // Must be set before the item runs, which reads telnet.port as it starts.
        CJProduct.setProperty("telnet.port", String.valueOf(port));
        RunmodeItems.runStatic("static.telnetd", true);
        // Telnetd binds the port in its own thread: wait till it takes a connection
        for (int tries = 200; ; tries--)
        {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                return port;
            }
            catch (IOException e)
            {
                if (tries == 0)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    public TelnetTerminal(int port) throws IOException
    {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A read that waits over 10 s ends in SocketTimeoutException, which readUntil reports with
        // the text seen so far.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void send(String line) throws IOException
    {
        // Lines end in CRLF, as a telnet client sends them.
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public String readUntil(String... marks) throws IOException
    {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        try
        {
            while (true)
            {
                // One byte at a time, so nothing past the mark is consumed and the next call
                // starts right after it.
                int b = in.read();
                if (b < 0)
                    break;
                seen.write(b);
                for (String mark : marks)
                    if (seen.toString("US-ASCII").endsWith(mark))
                        return seen.toString("US-ASCII");
            }
        }
        catch (SocketTimeoutException e)
        {
            // reported below with what came
        }
        // fail throws AssertionError. The return only satisfies the compiler.
        fail("no \"" + String.join("\" or \"", marks) + "\" after: " + seen.toString("US-ASCII"));
        return null;
    }

    public void login(String name, String password) throws IOException
    {
        readUntil("login:");
        send(name);
        readUntil("password:");
        send(password);
        // Which prompt appears depends on the operator's privileges.
        readUntil(PROMPT, UNRESTRICTED_PROMPT);
    }

    /** The command's output up to the next prompt. */
    public String command(String line) throws IOException
    {
        send(line);
        return readUntil(PROMPT, UNRESTRICTED_PROMPT);
    }

    public void exit() throws IOException
    {
        send("exit");
        // exit leaves the connection open and returns to the login prompt.
        readUntil("login:");
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
