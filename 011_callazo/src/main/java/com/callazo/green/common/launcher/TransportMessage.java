package com.callazo.green.common.launcher;

import java.io.IOException;

public abstract class TransportMessage
{
    /**
     * These are static, so they are shared by every handler instance across all launches until
     * close() is called.
     */
    protected static Transport coreTransport;
    protected static Transport windowsServiceTransport;

    public abstract String sendCommand() throws IOException;

    public abstract void handleMessage(String msg, Transport fromTransport) throws Exception;

    protected String sendCommandHelper(String message) throws IOException
    {
        return TransportConnector.sendMessageAndWait(message, MonitoredLauncher.getCoreTransportPort());
    }

    /**
     * Polls every 500 ms, so 120 tries wait up to about 60 seconds. Returns null if the core never
     * connected.
     */
    public Transport getCoreTransportWithWait(int tries) throws InterruptedException
    {
        while(coreTransport == null && tries > 0)
        {
            Thread.sleep(500L); // Wait little longer (eg. if we are just beginning)
            tries--;
        }

        return coreTransport;
    }

    public static void close()
    {
        if(coreTransport != null)
            coreTransport.close();

        if(windowsServiceTransport != null)
            windowsServiceTransport.close();
    }
}
