package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * The Windows service wrapper connects once and keeps the connection; it is told when the core
 * has started, is stopping or is restarting.
 */
public class TransportMessageWindowsService extends TransportMessage
{
    public static final String TRANSPORT_WINDOWS_SERVICE_CONNECT = "cj_winserviceconnect";
    private static final String TRANSPORT_CORE_STARTED = "cj_corestarted";

    public TransportMessageWindowsService()
    {
    }

    public TransportMessageWindowsService(Map<String, TransportMessage> messageHandlers)
    {
        messageHandlers.put(TRANSPORT_WINDOWS_SERVICE_CONNECT, this);
    }

    public String sendCommand() throws IOException
    {
        return sendCommandHelper(TRANSPORT_WINDOWS_SERVICE_CONNECT);
    }

    public void handleMessage(String msg, Transport fromTransport) throws Exception
    {
        // This connection is kept rather than closed, so the core's later starts, stops and
        // restarts can be reported over it.
        windowsServiceTransport = fromTransport;
        // If the core is already running when the wrapper connects, it is told at once, or the
        // started notice would be missed.
        if (coreTransport != null && !coreTransport.isClosed())
            windowsServiceTransport.sendMessage(TRANSPORT_CORE_STARTED);
    }
}
