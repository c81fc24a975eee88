package com.callazo.green.core.repactions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A small SMTP listener on 127.0.0.1 (an ephemeral port) for the e-mail action's tests, not a mail
 * server: it answers the commands of one plain SMTP session at a time and keeps each message's
 * envelope and data.
 */
final class LoopbackSmtp implements Runnable
{
    static final class Mail
    {
        String from = "";
        String to = "";
        final StringBuilder data = new StringBuilder();
    }

    final BlockingQueue<Mail> mails = new LinkedBlockingQueue<Mail>();
    private final ServerSocket server;

    LoopbackSmtp() throws IOException
    {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "loopback smtp");
        // Daemon, so a thread blocked in accept does not keep the JVM alive when a test never
        // calls close.
        thread.setDaemon(true);
        thread.start();
    }

    int getPort()
    {
        return server.getLocalPort();
    }

    void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        // close makes the blocked accept throw. The catch below swallows that, and this check then
        // ends the loop.
        while (!server.isClosed())
        {
            try (Socket socket = server.accept())
            {
                session(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)),
                        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII));
            }
            catch (IOException e)
            {
                // closed, or the client went away
            }
        }
    }

    private void session(BufferedReader in, Writer out) throws IOException
    {
        reply(out, "220 127.0.0.1 ESMTP loopback");
        Mail mail = new Mail();
        String line;
        // A null line means the client closed the connection. The session then ends without a
        // QUIT.
        while ((line = in.readLine()) != null)
        {
            // Upper case is only for matching. Addresses are cut from the original line, so their
            // case is kept.
            String command = line.toUpperCase();
            if (command.startsWith("EHLO") || command.startsWith("HELO"))
                reply(out, "250 127.0.0.1");
            else if (command.startsWith("MAIL FROM:"))
            {
                // 10 is the length of "MAIL FROM:", and 8 below is the length of "RCPT TO:".
                mail.from = line.substring(10).trim();
                reply(out, "250 OK");
            }
            else if (command.startsWith("RCPT TO:"))
            {
                // Several RCPT TO lines are joined with no separator between them.
                mail.to += line.substring(8).trim();
                reply(out, "250 OK");
            }
            else if (command.equals("DATA"))
            {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                while ((line = in.readLine()) != null && !line.equals("."))
                    mail.data.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                // The message is queued even if the client disconnects before the closing ".".
                mails.add(mail);
                mail = new Mail();
                reply(out, "250 OK queued");
            }
            else if (command.equals("QUIT"))
            {
                reply(out, "221 Bye");
                return;
            }
            else
                reply(out, "250 OK");
        }
    }

    private static void reply(Writer out, String text) throws IOException
    {
        out.write(text + "\r\n");
        out.flush();
    }
}
