package com.callazo.green.common.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the launcher's transport port, on loopback only, and hands out one Transport per
 * accepted connection.
 */
public class TransportServer
{
    private final ServerSocket serverSocket;

    /**
     * Port 0 picks a free port; getPort() tells which.
     */
    public TransportServer(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Returns null once the server has been closed.
     */
    public Transport accept() throws IOException
    {
        try
        {
            Socket socket = serverSocket.accept();
            return new Transport(socket);
        }
        catch(IOException e)
        {
            // Closing the socket from another thread makes a blocked accept throw, and that case
            // is reported as null rather than as an error.
            if(serverSocket.isClosed())
                return null;
            throw e;
        }
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void close()
    {
        try
        {
            serverSocket.close();
        }
        catch(IOException e)
        {
            MonitoredLauncher.logError("Error closing server socket: ", e);
        }
    }
}
