/*
 * Wraps one loopback TCP socket for the launcher's message protocol. Each message is a single
 * string written with writeUTF and read back with readUTF, so both ends must use this same
 * length-prefixed framing.
 */
package com.callazo.green.common.launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Transport
{
    private final Socket socket;
    private final DataOutputStream outStream;
    private final DataInputStream inStream;

    Transport(Socket socket) throws IOException
    {
        this.socket = socket;
        // Close waits up to 5 seconds (SO_LINGER) so a reply written just before close still goes
        // out. TCP_NODELAY sends each short message at once instead of holding it back.
        socket.setSoLinger(true, 5);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        outStream = new DataOutputStream(socket.getOutputStream());
        inStream = new DataInputStream(socket.getInputStream());
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch(IOException e)
        {
            MonitoredLauncher.logError("Error closing socket: ", e);
        }
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }

    public void sendMessage(String msg) throws IOException
    {
        outStream.writeUTF(msg);
        outStream.flush();
    }

    public String readMessage() throws IOException
    {
        try{
            // If the read fails on a socket that is already closed, as when another thread closes
            // it during shutdown, null is returned instead of an exception. Any other I/O failure
            // is rethrown.
            return inStream.readUTF();
        }
        catch(IOException e)
        {
            //This occurs when we are trying to shutdown cleanly
            if(socket.isClosed())
            {
                return null;
            }
            else
                throw e;
        }
 
    }
}
