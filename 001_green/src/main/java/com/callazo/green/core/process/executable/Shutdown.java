/*
 * Stops or restarts the server through Core after the user confirms. commandMain reads the command
 * and mode arguments and passes them to doCommand. doCommand turns the command into a Core exit
 * code with getExitCode and acts on that code. For a restart, the mode may first store a run-mode
 * setting that Core keeps.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

/**
 * This implements the shutdown command and associated methods
 */
public class Shutdown extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_SYSTEM_SHUTDOWN;
        info.description = "Shutdown the server.";
        info.usage = "shutdown [normal]  \r\n" +
                     "shutdown problem   \r\n" +
                     "shutdown restart [mode] \r\n" +
                     "  where mode is server or design \r\n" +
                     "  (i.e. shutdown restart server)";
    }
    
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * implements the command parsing and sanity checking and then calls doCommand
     */
    public int commandMain() {
        // If the user declines, no arguments are read and nothing is shut down; the result is
        // still EXEC_OK.
        if (!areYouSure()) {
            stdout.println("shutdown cancelled.");
            return CoreProcess.EXEC_OK;
        }
        // Java evaluates arguments left to right, so the first argument is the command and the
        // second is the mode. Missing ones become "", and getExitCode treats an empty command as
        // normal.
        return doCommand(stdout, nextStringArg(""), nextStringArg(""));
    }

    /**
     * Uses only its parameters, not instance state. For example, "shutdown restart design" gives
     * SHUTDOWN_AND_RESTART, saves run mode "DESIGN", prints the notice and then calls
     * Core.shutdown. The message is printed before each shutdown call, and the method returns 0
     * even for an unrecognized command.
     */
    protected static int doCommand(CoreWriter stdout, String cmd, String mode) {
        Core.CoreExitCode exitCode = getExitCode(cmd);
        if (exitCode == Core.SHUTDOWN_NORMAL_NOW) {
            stdout.println("Server terminating.");
            Core.shutdown(exitCode);
        } else if (exitCode == Core.SHUTDOWN_PROBLEM_NOW) {
            stdout.println("Server terminating with problem code.");
            Core.shutdown(exitCode);
        } else if (exitCode == Core.SHUTDOWN_AND_RESTART) {
            // Any mode other than server or design, including none, leaves the saved run mode
            // unchanged before restarting.
            if (mode.equalsIgnoreCase("server")) {
                Core.saveRunmodeSetting("WEBSERVER");
            } else if (mode.equalsIgnoreCase("design")) {
                Core.saveRunmodeSetting("DESIGN");
            }
            stdout.println("Server restarting...");
            Core.shutdown(exitCode);
        } else
            stdout.println("Unrecognized shut down code.  Ignoring.");
        return 0;
    }

    /**
     * returns the appropriate return code according to the command
     */
    public static Core.CoreExitCode getExitCode(String command) {
        // Only the empty-string test is case-sensitive. The command must not be null because
        // equals is called on it. An unknown word returns null, which doCommand reports and
        // otherwise ignores.
        if (command.equals("") || command.equalsIgnoreCase("normal"))
            return Core.SHUTDOWN_NORMAL_NOW;
        else if (command.equalsIgnoreCase("problem"))
            return Core.SHUTDOWN_PROBLEM_NOW;
        else if (command.equalsIgnoreCase("restart"))
            return Core.SHUTDOWN_AND_RESTART;
        else
            return null;
    }
}
