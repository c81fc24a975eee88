package com.callazo.green.common.salamander.equipmentbuilder;

import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

/**
 * Class to handle the client side of the
 * client server interaction for the ACX board auto discovery process
 */
public class EquipmentBuilderSocket
implements EquipmentBuilderServerMessages
{
    private String host;
    private int port;
    protected Socket socket;
    protected PrintWriter writer;
    protected BufferedReader reader;
    protected BufferedInputStream bufferedInputStream;
    protected BufferedOutputStream bufferedOutputStream;
    private EBServerLogger logger;

    public EquipmentBuilderSocket(String host, int port)
    {
        setHost(host);
        setPort(port);
    }

    /**
     * Sent and read lines go to the logger instead of the console.
     */
    public EquipmentBuilderSocket(String host, int port, EBServerLogger logger)
    {
        this(host, port);
        this.logger = logger;
    }

    public boolean connect()
    throws Exception {
        // Defaults to 30 seconds, which bounds both the socket retry loop and the wait for the
        // CONNECT reply.
        return connect(30 * 1000);
    }

    /**
     * attempt to connect to a remote system using a socket
     * that manages the socket timeout for the ACX package
     * @param timeout in mills to wait for connection to be established.
     * @return true if successful connection occurs
     * @throws Exception if timeout occurs before connection is established
     */
    public boolean connect(int timeout)
    throws Exception
    {
        boolean didConnect = false;
        socket = createSocket(timeout);
        // Two readers and two writers wrap the same socket streams. Text goes through reader and
        // writer, and mixing in the buffered byte streams could interleave or steal buffered data.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new PrintWriter(socket.getOutputStream());
        bufferedInputStream = new BufferedInputStream(socket.getInputStream());
        bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
        // The timeout covers only the CONNECT handshake. It is reset to 0 afterwards so later
        // reads block until the server replies.
        setTimeout(timeout);
        String response = request(CONNECT_REQUEST);
        setTimeout(0);
        if(READY_RESPONSE.equalsIgnoreCase(response))
        {
            didConnect = true;
        }
        else
            close();
        return didConnect;
    }

    /**
     * create a socket object with the specified timeout
     * This way is necessary since some network settings can
     * cause errors during the connect phase of the socket creation
     * @param timeout time
     * @return Socket socket for connection to ACX board
     * @throws Exception if socket cannot be established
     */
    public Socket createSocket(int timeout)
    throws Exception {
        // Retries until the deadline, because a server that is still starting refuses connections.
        // Each failed attempt is swallowed and tried again straight away with no pause, so the
        // loop spins for the whole timeout. For example, with timeout 3000 it keeps trying for
        // about 3 seconds.
        socket = null;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long endTime = currentTime + timeout;
        // With a timeout of 0 or less the loop still runs once, since currentTime equals endTime
        // on entry.
        while(socket == null && currentTime <= endTime)
        {
            currentTime = Calendar.getInstance().getTimeInMillis();
            try
            {
                InetAddress ipAddress = InetAddress.getByName(getHost());
                socket = new Socket(ipAddress, getPort());
            }
            catch(IOException e)
            {
                //do nothing - keep retrying until the timeout expires,
                //which is reported below
            }
        }
        if(socket == null)
            throw new Exception("Can't create socket.  Connection timeout.");
        return socket;
    }

    /**
     * close the connection between the client (this) and the server
     * @throws java.io.IOException if closure fails
     */
    public void close()
    throws IOException
    {
        // Assumes connect or createSocket has already run. Otherwise these fields are null and
        // this throws NullPointerException.
        socket.close();
        writer.close();
        reader.close();
        bufferedInputStream.close();
        bufferedOutputStream.close();
    }

    /**
     * let the socket know to keep itself alive
     * @param keepAlive  if true, keepAlive is set for the socket
     * @throws Exception if the socket is closed
     */
    public void setKeepAlive(boolean keepAlive) throws Exception {
        socket.setKeepAlive(keepAlive);
    }

    /**
     * set the number of milleseconds to wait for a response to be
     * received from a socket request
     * @param timeout in milliseconds, 0 for no timeout
     * @throws Exception  - if socket closed
     */
    public void setTimeout(int timeout)
    throws Exception
    {
        socket.setSoTimeout(timeout);
    }

    /** set the host name for client to connect to
     * @param host name or IP address
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * establish the port for the socket client to connect to
     * @param port that the server listens on
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * send a string to the server port and terminate with a newline character
     * @param string - string sent to server
     */
    public void sendString(String string)
    {
        // println plus flush pushes one newline-terminated message at once, which the server reads
        // line by line.
        writer.println(string);
        writer.flush();
        if (logger != null) logger.logMessage("send = " + string); else System.out.println("send = " + string);
    }

    /**
     * read a String from the server
     * @return return a string going to the socket client
     * @throws IOException if socket fails
     */
    public String readString()
    throws IOException
    {
        // Returns null at end of stream, and callers treat that as the server having gone away.
        String read = reader.readLine();
        if (logger != null) logger.logMessage("read = " + read); else System.out.println("read = " + read);
        return read;
    }

    /**
     * wait for the server to reply back with information
     * @return the line read from the server
     * @throws IOException if socket fails
     */
    public String waitForResponse() throws IOException {
        return readString();
    }

    /**
     * make a request to the server
     * @param request - string containing the request.  These requests are specified in the EquipmentBuilderServerMessages interface
     * @return a string containing the appropriate response from the server
     * @throws IOException if socket fails
     */
    public String request(String request) throws IOException {
        sendString(request);
        return waitForResponse();
    }
}
