/*
 * Prints how long the system has been running as days plus hours and minutes. The millisecond
 * count from Core.getSystemUptime is split into whole days, hours and minutes, and each unit is
 * taken off before the next one is worked out. Seconds are dropped.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Uptime extends CoreCommandBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Shows the uptime of the system";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        long uptime = Core.getSystemUptime();

        // Example: 90061000 ms gives days 1 and leaves 3661000, which gives hours 1 and leaves
        // 61000, which gives minutes 1. The output is then "1 day" followed by the hours and
        // minutes.
        int days = (int) (uptime / (24 * 60 * 60 * 1000));
        uptime -= (long) days * (24 * 60 * 60 * 1000);

        // The cast applies to uptime before the division. That is fine because less than one day
        // of milliseconds (86400000) is left, and that fits in an int.
        int hours = (int) uptime / (60 * 60 * 1000);
        uptime -= (long) hours * (60 * 60 * 1000);

        int minutes = (int) uptime / (60 * 1000);
        uptime -= (long) minutes * (60 * 1000);

        stdout.print("System has been running ");
        // The day count is left out when it is zero, and "day" is plural for any count other than
        // one.
        if (days > 0) {
            stdout.print(CJIO.numToString(days) + " day" + (days == 1 ? "" : "s") + " ");
        }
        stdout.println(CJIO.padNumToLength(CJIO.numToString(hours), 2) + ":" + CJIO.padNumToLength(CJIO.numToString(minutes), 2) + " hours.");
        return CoreProcess.EXEC_OK;
    }
}
