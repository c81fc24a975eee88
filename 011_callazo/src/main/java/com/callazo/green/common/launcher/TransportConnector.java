/*
 * Opens client connections to the launcher's transport listener on the loopback address and offers
 * a one-shot request and reply exchange.
 */
package com.callazo.green.common.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TransportConnector
{
    private final int port;

    public TransportConnector(int port)
    {
        this.port = port;
    }

    public Transport connect() throws IOException
    {
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        return new Transport(socket);
    }

    public static String sendMessageAndWait(String msg, int port) throws IOException
    {
        TransportConnector connector = new TransportConnector(port);
        Transport transport = null;

        try
        {
            // Connects, sends one message and blocks for the single reply. The finally closes the
            // socket whether the exchange succeeded, threw, or read null from a closed socket.
            transport = connector.connect();
            transport.sendMessage(msg);
            return transport.readMessage();
        }
        finally
        {
            if(transport != null)
                transport.close();
        }
    }
}
