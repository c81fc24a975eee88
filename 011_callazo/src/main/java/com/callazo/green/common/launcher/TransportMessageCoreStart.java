/*
 * Handles the core-started handshake on the launcher's transport listener. The core's
 * "cj_corestarted" message records its connection as the shared coreTransport. A
 * "cj_corewaitforstart" request from another process is answered "OK" at once if the core has
 * started, or else when it does. The no-arg constructor serves senders, and the map constructor
 * registers the instance as a listener-side handler.
 */
package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

public class TransportMessageCoreStart extends TransportMessage
{
    private static final String TRANSPORT_CORE_STARTED = "cj_corestarted";
    private static final String TRANSPORT_CORE_WAIT_FOR_START = "cj_corewaitforstart";

    private Transport waitForStartup = null;

    public TransportMessageCoreStart()
    {
    }

    public TransportMessageCoreStart(Map<String, TransportMessage> messageHandlers)
    {
        messageHandlers.put(TRANSPORT_CORE_STARTED, this);
        messageHandlers.put(TRANSPORT_CORE_WAIT_FOR_START, this);
    }

    public String sendCommand() throws IOException
    {
        return sendCommandHelper(TRANSPORT_CORE_WAIT_FOR_START);
    }

    public void handleMessage(String msg, Transport fromTransport) throws Exception
    {
        if (msg.equals(TRANSPORT_CORE_STARTED))
        {
            // The core's connection is kept open here rather than closed, so later requests such
            // as shutdown and comm restart can be written to it.
            coreTransport = fromTransport;
            // Only the latest waiting requester is held, and it is answered once.
            if (waitForStartup != null)
            {
                waitForStartup.sendMessage("OK");
                waitForStartup.close();
                waitForStartup = null;
            }

            if (windowsServiceTransport != null)
                windowsServiceTransport.sendMessage(TRANSPORT_CORE_STARTED);

            // Requests held until the core started are sent on now.
            for (TransportMessage waiting : waitingForCore)
                waiting.sendToStartedCore();
            waitingForCore.clear();
        }
        else if (msg.equals(TRANSPORT_CORE_WAIT_FOR_START))
        {
            if (coreTransport == null)
                waitForStartup = fromTransport;
            else
            {
                fromTransport.sendMessage("OK");
                fromTransport.close();
            }
        }
    }

    /**
     * Writes the started notice on the given connection. On the listener, that connection then
     * becomes coreTransport.
     */
    public static void sendStarted(Transport usingTransport) throws IOException
    {
        usingTransport.sendMessage(TRANSPORT_CORE_STARTED);
    }
}
