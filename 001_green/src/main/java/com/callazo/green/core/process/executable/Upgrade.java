/*
 * Runs the shell command that drives a system upgrade and its step-through breakpoint mode. The
 * first argument picks the action: "break", "step" and "release" manage one shared listener that
 * prints breakpoint messages, and any other word is passed on as a system name to
 * UpgradeUtility.upgradeSystemInPlace. The listener is static, so the breakpoint state lasts
 * across runs of the command. "break" must come before "step" or "release", and each of those two
 * checks for that.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.upgrade.UpgradeException;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.io.PrintWriter;

public class Upgrade extends CoreCommandBase {
    public static final CoreProcInfo info;
    /**
     * Holds the listener set by "upgrade break" and cleared by "upgrade release"; being non-null
     * is what marks breakpoints as enabled for every later run of the command.
     */
    private static UpgradeUtility.BreakpointListener myListener;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Upgrade debugging tools";
        info.usage = "upgrade <systemname>................................upgrade the named system" +
                "upgrade break.......................................enable upgrade breakpoints" +
                "upgrade step........................................step to the next breakpoint" +
                "upgrade release.....................................disable upgrade breakpoints";

    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        // With no argument, the empty default falls through to the upgrade branch, which is then
        // called with an empty system name.
        String arg = nextStringArg("");

        if (arg.equals("break")) {
            if (myListener != null) {
                stdout.println("upgrade breakpoints already enabled");
            } else {
                // The listener writes each breakpoint message to the stdout of the run that
                // enabled it, not to the run that later steps.
                myListener = new UpgradeUtility.BreakpointListener() {
                    public void message(String msg) {
                        stdout.println(msg);
                    }
                };
                // The listener is stored before this call, so a second "break" is refused even if
                // this call throws.
                UpgradeUtility.DO_NOT_USE_enableDebugBreakpoints(myListener);
            }
        } else if (arg.equals("step")) {
            if (myListener == null) {
                stdout.println("must enable breakpoints before stepping");
            } else {
                UpgradeUtility.DO_NOT_USE_stepDebugBreakpoint();
            }
        } else if (arg.equals("release")) {
            if (myListener == null) {
                stdout.println("upgrade breakpoints not enabled");
            } else {
                // The same listener object that was registered is passed back, and the field is
                // cleared only after this call returns.
                UpgradeUtility.DO_NOT_USE_disableDebugBreakpoints(myListener);
                myListener = null;
            }
        } else {
            // A service session named for this command is made for each upgrade run and is not
            // shared with the breakpoint actions.
            ServiceUserSession uSession = new ServiceUserSession("upgrade-command");
            // Only the per-version start, data import and message callbacks print anything; the
            // rest are empty. hasCancelled always answers false, so the upgrade cannot be stopped
            // from this command.
            UpgradeProgressReporter reporter = new UpgradeProgressReporter() {
                public void beginUpgrade(String fromVersion, String toVersion) {
                }

                public void endUpgrade() {
                }

                public void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion) {
                    stdout.println("Beginning " + fromVersion + " to " + toVersion + (forDb ? " database" : " system") + " tasks.");
                }

                public void endVersionUpgrade() {
                }

                public void beginImportData() {
                    stdout.println("Importing upgrade data.");
                }

                public void endImportData() {
                }

                public void reportStateChange(int state) {
                }

                public void reportMessage(String msg) {
                    stdout.println("    " + msg);
                }

                public void reportMessage(String msg, Color color) {
                    // The colour is dropped, and a " ** " prefix marks these messages instead.
                    stdout.println(" ** " + msg);
                }

                public void reportProgress() {
                }

                public boolean hasCancelled() {
                    return false;
                }

                public void operationHasBeenCanceled() {
                }
            };
            try {
                // This runs in place and blocks until it ends. Only UpgradeException is caught
                // here; it is the one case that returns EXEC_ERROR.
                UpgradeUtility.upgradeSystemInPlace(arg, uSession, reporter);
            } catch (UpgradeException e) {
                stderr.println("Exception during upgrade: " + e);
                e.printStackTrace(new PrintWriter(stderr));
                return CoreProcess.EXEC_ERROR;
            }
        }
        return CoreProcess.EXEC_OK;
    }
}
