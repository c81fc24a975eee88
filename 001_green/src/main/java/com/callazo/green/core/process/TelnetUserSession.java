/*
 * Holds a telnet operator's session, keeps the client address, and writes error notifications and
 * broadcast notices to the given CoreWriter.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

public class TelnetUserSession extends UserSession implements BroadcastNotificationHandler {
    private CoreWriter errWriter;
    private String sourceAddress;

    public TelnetUserSession(Operator operator, String sourceAddress, CoreWriter errWriter) {
        super(operator, "core", true);
        this.errWriter     = errWriter;
        this.sourceAddress = sourceAddress;
    }

    public String getIPAddress() {
        return sourceAddress;
    }

    public String toString() {
        return getDisplayName() +" [telnet]";
    }

    /**
     * Writes the message, then its detail text in parentheses on its own line.
     */
    public void handleUserNotification(ErrorManager errorManager, ErrorManager.ErrorMessage errorMessage) {
        errWriter.println(errorMessage.message);
        errWriter.println("("+ errorMessage.detailText +")");
    }

    /**
     * Frames the notice with blank lines and star rules; CoreWriter ends each line with "\r\n".
     */
    public void broadcastMessage(String messageText) {
        errWriter.println();
        errWriter.println();
        errWriter.println("  *  *  *  *  *");
        errWriter.println("NOTICE:  "+ messageText);
        errWriter.println("  *  *  *  *  *");
        errWriter.println();
    }
}
