package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TransportMessage
{
    /**
     * These are static, so they are shared by every handler instance across all launches until
     * close() is called.
     */
    protected static Transport coreTransport;
    protected static Transport windowsServiceTransport;
    /**
     * Requests that arrived before the core reported started; each is sent on when it does.
     */
    protected static final List<TransportMessage> waitingForCore = new ArrayList<TransportMessage>();

    public abstract String sendCommand() throws IOException;

    public abstract void handleMessage(String msg, Transport fromTransport) throws Exception;

    protected String sendCommandHelper(String message) throws IOException
    {
        return TransportConnector.sendMessageAndWait(message, MonitoredLauncher.getCoreTransportPort());
    }

    /**
     * Sends a request that was held in waitingForCore, once the core has reported started.
     */
    protected void sendToStartedCore() throws IOException
    {
    }

    /**
     * Sends the request now if the core has reported started, else holds it until it does.
     */
    protected void sendOrHoldUntilCoreStarted() throws IOException
    {
        if (coreTransport != null)
            sendToStartedCore();
        else if (!waitingForCore.contains(this))
            waitingForCore.add(this);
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

        // The next launch's core has not reported started until it says so.
        coreTransport = null;
        windowsServiceTransport = null;
        waitingForCore.clear();
    }
}
