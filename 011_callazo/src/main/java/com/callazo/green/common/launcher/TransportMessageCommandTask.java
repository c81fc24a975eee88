/*
 * Turns a TransportMessage into a command-line CommandTask. Running it sends that message's
 * command to the running launcher and logs any reply other than "OK".
 */
package com.callazo.green.common.launcher;

import java.io.IOException;

public class TransportMessageCommandTask implements CommandTask
{
    private TransportMessage message;
    private String dispName;

    public TransportMessageCommandTask(TransportMessage message, String dispName)
    {
        this.message = message;
        this.dispName = dispName;
    }

    public boolean execute(String[] args)
    {
        try
        {
            String response = message.sendCommand( );
            if (!response.equals("OK"))
            {
                MonitoredLauncher.logError("Unexpected response to a \"" + dispName + "\" message: " + response);
            }
        }
        catch (IOException e)
        {
            MonitoredLauncher.logError("Error sending \"" + dispName + "\" message over service socket: ", e);
        }
        // Returns false in every case, so executeMain never reports a requested restart for these
        // commands.
        return false;
    }
}
