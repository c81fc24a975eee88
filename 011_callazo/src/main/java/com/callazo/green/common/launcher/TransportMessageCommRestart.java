package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

public class TransportMessageCommRestart extends TransportMessage
{
    public static final String TRANSPORT_CORE_COMM_RESTART = "cj_fieldcommrestart";
    public static final String TRANSPORT_CORE_COMM_RESTARTED = "cj_fieldcommrestarted";
    public static final String TRANSPORT_CORE_COMM_RESTART_FAILED = "cj_fieldcommrestartfailed";

    private Transport waitForCommRestart = null;

    public TransportMessageCommRestart()
    {
    }

    public TransportMessageCommRestart(Map<String, TransportMessage> messageHandlers)
    {
        messageHandlers.put(TRANSPORT_CORE_COMM_RESTART, this);
        messageHandlers.put(TRANSPORT_CORE_COMM_RESTARTED, this);
        messageHandlers.put(TRANSPORT_CORE_COMM_RESTART_FAILED, this);
    }

    public String sendCommand() throws IOException
    {
        return sendCommandHelper(TRANSPORT_CORE_COMM_RESTART);
    }

    public static void sendResponse(Transport usingTransport, boolean success) throws IOException
    {
        if (success)
            usingTransport.sendMessage(TRANSPORT_CORE_COMM_RESTARTED);
        else
            usingTransport.sendMessage(TRANSPORT_CORE_COMM_RESTART_FAILED);
    }

    protected void sendToStartedCore() throws IOException
    {
        coreTransport.sendMessage(TransportMessageCommRestart.TRANSPORT_CORE_COMM_RESTART);
    }

    public void handleMessage(String msg, Transport fromTransport) throws Exception
    {
        if (msg.equals(TRANSPORT_CORE_COMM_RESTART))
        {
            // The requesting connection is kept open and answered when the core reports that
            // it restarted or failed. A newer request replaces an older one. If the core has not
            // reported started yet, the request is sent when it does.
            waitForCommRestart = fromTransport;
            sendOrHoldUntilCoreStarted();
            return;
        }
        else if ((msg.equals(TRANSPORT_CORE_COMM_RESTARTED) || msg.equals(TRANSPORT_CORE_COMM_RESTART_FAILED)) && waitForCommRestart != null)
        {
            // We have gotten notice that the restart completed one way or another.
            // Notify the other launcher which checked up on us.
            waitForCommRestart.sendMessage(msg.equals(TRANSPORT_CORE_COMM_RESTARTED) ? "OK" : "Failed");
            waitForCommRestart.close();
            waitForCommRestart = null;
        }
        // Reached in every case except a forwarded request, including restart replies that arrive
        // with no waiting requester.
        fromTransport.close();
    }
}
