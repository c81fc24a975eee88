/*
 * Implements the kill command: it parses a pid and an optional signal name from the raw arguments,
 * finds that process, and raises the named CoreSignal on it.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreSignal;

public class Kill extends CoreCommandBase {
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Vaguely like 'kill' in unix.";
        info.usage = "kill [-s <signal>] <pid>  ...sends signal to process \r\n" +
                     "where <signal> is one of SIGINT, SIGQUIT, or SIGKILL.\r\n" +
                     "The default signal, if not specified, is SIGINT.\r\n" +
                     "SIGKILL should be reserved for the last resort since it calls the evil stop()\r\n" +
                     "method on the thread.  You should always try SIGINT or SIGQUIT first";
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        int pid = 0;
        String sig = "SIGINT";
        // args[0] is skipped. Two entries means "kill <pid>" with SIGINT; four means "kill -s
        // <signal> <pid>", e.g. "kill -s SIGQUIT 12" sets sig to SIGQUIT and pid to 12. Any other
        // count, or a non-numeric pid, returns usageError().
        if (args.length == 2)  {
            try {pid = Integer.parseInt(args[1]);}
            catch (NumberFormatException e) {return usageError();}
        }
        else if (args.length == 4) {
            if (!args[1].equals("-s")) return usageError();
            sig = args[2];
            try {pid = Integer.parseInt(args[3]);}
            catch (NumberFormatException e) {return usageError();}
        }
        else return usageError();

        // An unknown pid returns 1 instead of an EXEC_ constant, and it is reported before the
        // signal name is checked.
        CoreProcess target = findProcess(pid);
        if (target == null) {
            stderr.println("pid " + pid + " not found");
            return 1;
        }
        // signal numbers: 1 = SIGINT, 2 = SIGKILL, 3 = SIGQUIT
        if (sig.equals("SIGKILL"))
            target.raise(CoreSignal.SIGKILL);
        else if (sig.equals("SIGINT"))
            target.raise(CoreSignal.SIGINT);
        else if (sig.equals("SIGQUIT"))
            target.raise(CoreSignal.SIGQUIT);
        else {
            // Signal names must match exactly and with the same case, so "sigint" reaches this
            // branch and returns EXEC_BAD_OPTION after the target was found.
            stderr.println("bad signal name - use SIGINT, SIGKILL, or SIGQUIT");
            return CoreProcess.EXEC_BAD_OPTION;
        }
        return CoreProcess.EXEC_OK;
    }
}
