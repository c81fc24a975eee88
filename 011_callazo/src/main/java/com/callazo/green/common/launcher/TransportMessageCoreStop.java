/*
 * Carries the shutdown exchange between a requesting process, the launcher's transport listener
 * and the core. A "cj_coreshutdown" request keeps its connection open and is forwarded to the
 * core, either now or once the core reports started. The core's stopping or restarting notice
 * drops coreTransport. sendStopped answers the held requester "OK" when the listener's accept loop
 * ends.
 */
package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

public class TransportMessageCoreStop extends TransportMessage
{
    public static final String TRANSPORT_CORE_STOPPING = "cj_corestopping";
    public static final String TRANSPORT_CORE_RESTARTING = "cj_corerestarting";
    public static final String TRANSPORT_CORE_SHUTDOWN = "cj_coreshutdown";

    private Transport waitForShutdown = null;

    public TransportMessageCoreStop()
    {
    }

    public TransportMessageCoreStop(Map<String, TransportMessage> messageHandlers)
    {
        messageHandlers.put(TRANSPORT_CORE_STOPPING, this);
        messageHandlers.put(TRANSPORT_CORE_RESTARTING, this);
        messageHandlers.put(TRANSPORT_CORE_SHUTDOWN, this);
    }

    public String sendCommand() throws IOException
    {
        return sendCommandHelper(TRANSPORT_CORE_SHUTDOWN);
    }

    public void handleMessage(String msg, Transport fromTransport) throws Exception
    {
        if (msg.equals(TRANSPORT_CORE_STOPPING) || msg.equals(TRANSPORT_CORE_RESTARTING))
        {
            // If a Windows service connection is registered, it is told which kind of stop is
            // happening.
            if (windowsServiceTransport != null)
                windowsServiceTransport.sendMessage(msg);

            // This notice must come after cj_corestarted, because coreTransport is used here
            // without a null check.
            coreTransport.close();
            coreTransport = null;
        }
        else if (msg.equals(TRANSPORT_CORE_SHUTDOWN))
        {
            // If the core has not reported started yet, the shutdown is sent when it does.
            waitForShutdown = fromTransport;
            sendOrHoldUntilCoreStarted();
            return;
        }
        // Notice connections are closed here, and only shutdown requests keep theirs open.
        fromTransport.close();
    }

    protected void sendToStartedCore() throws IOException
    {
        coreTransport.sendMessage(TRANSPORT_CORE_SHUTDOWN);
    }

    /**
     * Called when the listener's accept returns null. It answers the latest held shutdown request,
     * or does nothing if there is none.
     */
    public void sendStopped() throws IOException
    {
        if (waitForShutdown != null)
        {
            waitForShutdown.sendMessage("OK");
            waitForShutdown.close();
            waitForShutdown = null;
        }
    }


    /**
     * Lets the core tell the listener whether it is restarting or only stopping. Either notice
     * makes the listener drop coreTransport.
     */
    public static void sendShutdown(Transport transport, boolean restarting) throws IOException
    {
        if (restarting)
            transport.sendMessage(TRANSPORT_CORE_RESTARTING);
        else
            transport.sendMessage(TRANSPORT_CORE_STOPPING);
    }
}
