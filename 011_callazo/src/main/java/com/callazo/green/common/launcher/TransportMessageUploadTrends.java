package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * Asks the running core to upload all trends: the request is passed on to the core's connection
 * and the requester is answered "OK".
 */
public class TransportMessageUploadTrends extends TransportMessage
{
    public static final String TRANSPORT_CORE_UPLOAD_TRENDS = "cj_uploadtrends";

    public TransportMessageUploadTrends()
    {
    }

    public TransportMessageUploadTrends(Map<String, TransportMessage> messageHandlers)
    {
        messageHandlers.put(TRANSPORT_CORE_UPLOAD_TRENDS, this);
    }

    public String sendCommand() throws IOException
    {
        return sendCommandHelper(TRANSPORT_CORE_UPLOAD_TRENDS);
    }

    public void handleMessage(String msg, Transport fromTransport) throws Exception
    {
        // Waits up to 120, in getCoreTransportWithWait's unit, for the core's connection; null
        // means none came.
        Transport transport = getCoreTransportWithWait(120);
        if (transport != null)
        {
            transport.sendMessage(TRANSPORT_CORE_UPLOAD_TRENDS);
            // The requester is answered only once the command was passed on; otherwise the
            // connection closes without a reply.
            fromTransport.sendMessage("OK");
        }
        else
            MonitoredLauncher.logError("Port received upload trends command but Core was not started.  Ignoring.");
        fromTransport.close();
    }
}
