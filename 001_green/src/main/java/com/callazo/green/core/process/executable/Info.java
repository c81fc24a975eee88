/*
 * Implements the info command, which prints the most recent debug-info messages held by the
 * console trace listener and leaves their formatting to Debug.doMessages; it may run without a
 * login.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Info extends CoreCommandBase {
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Views recent info messages.";
        info.usage = "info [<number> [full]] \r\n" +
                     "Where: <number> is the number of records to show - defaults to 30\r\n" +
                     "       full     requests to show the entire message rather than \r\n" +
                     "                just the first 78 chars";
        info.allowNotLoggedIn = true;
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        // Shows 30 records when no count is given; the optional word "full" after the count asks
        // for whole messages, and without it they are cut to the first 78 characters.
        int max = nextIntArg(30);
        boolean full = nextStringArgIs("full");
        ArrayStoreTraceListener console = CJTrace.getConsoleListener();
        // The console listener is null while console debugging is off, and then only the hint is
        // printed; the command returns EXEC_OK either way.
        if (console == null)
            stdout.println("Console debugging is disabled - use command \"debug init\" to enable");
        else
            Debug.doMessages(console.getMessages(ArrayStoreTraceListener.MESSAGE_TYPE_DEBUG_INFO,max), full, stdout);
        return CoreProcess.EXEC_OK;
    }
}
