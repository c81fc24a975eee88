/*
 * Test command that raises simulated events. The first argument picks the kind: alarm or return
 * through SimulateEvent, or a system event with a chosen severity raised through CoreEventManager
 * against the real root. Any other first argument does nothing, and the command still returns
 * EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * This is a small utility for testing (simulating) software events.
 * Alarm and return events are simulated on the current node.
 *
 * @see SimulateEvent
 */
public class Simevent extends CoreBuiltinBase {

    /**
     * Just register the process info so that is shows up in the 'help' command.
     */
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Simulates an event.";
        info.usage = "simevent system [info|error|critical] or \r\n" +
                     "simevent [alarm|return] \r\n";
    }

    /**
     * @return The commands core process info.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        // With no argument at all, only the usage is printed.
        String nextArg = nextStringArg(null);
        if (nextArg == null) {
            stdout.println("Usage: "+ info.usage);
            return CoreProcess.EXEC_OK;
        }
        if (nextArg.equalsIgnoreCase("alarm")) {
            SimulateEvent.doRunAlarmSimulate(getCurrentNode());
        } else if (nextArg.equalsIgnoreCase("return")) {
            SimulateEvent.doRunRTNSimulate(getCurrentNode());
        } else if (nextArg.equalsIgnoreCase("system")) {
            generateSystemEvent();
        }
        return CoreProcess.EXEC_OK;
    }

    private void generateSystemEvent() {
        // Severity is the argument after "system"; if it is missing, the usage is printed and no
        // event is raised.
        String severity = nextStringArg(null);
        String shortText = "Short text for test system event";
        String longText = "Long text for test system event";
        if (severity == null) {
            stdout.println("Usage: " + info.usage);
            return;
        }
        // Starts at SYSTEM_INFO, so "info", and also any unrecognized word such as "warning",
        // produce an info-level event; only "error" and "critical" raise it.
        int severityLevel = CoreEventManager.SYSTEM_INFO;
        if (severity.equalsIgnoreCase("error")) {
            severityLevel = CoreEventManager.SYSTEM_ERROR;
        } else if (severity.equalsIgnoreCase("critical")) {
            severityLevel = CoreEventManager.SYSTEM_CRITICAL_ERROR;
        }

        try {
            // Uses the fixed short and long texts above and is attached to
            // HSUtil.getRealRootDbid(). A CoreEventManagerException is printed and not rethrown.
            CoreEventManager.systemError(severityLevel, shortText, longText, HSUtil.getRealRootDbid());
        } catch (CoreEventManagerException e) {
            stdout.println("Failed: " + e.getMessage());
        }
    }
}
