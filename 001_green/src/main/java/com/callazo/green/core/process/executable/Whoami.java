/*
 * Prints details of the session running the command: the session's own text, the operator's
 * display and login names, address, ID, whether it is interactive or active, and navigation idle
 * time.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;

public class Whoami extends CoreBuiltinBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Shows information about the current user.";
        info.usage = "whoami";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        UserSession thisSession = getUser();
        stdout.println(thisSession.toString());
        // The operator's display name is followed by the login name in parentheses.
        stdout.println(thisSession.getOperator().getDisplayName() + "(" + thisSession.getOperator().getLoginName() + ")");
        stdout.println("Address=" + thisSession.getIPAddress());
        stdout.println("ID=" + thisSession.getId());
        stdout.println("Interactive=" + thisSession.isInteractive());
        stdout.println("Active=" + thisSession.isActive());
        // The idle time is printed as the raw value from getNavigationIdleTime, with no unit
        // conversion.
        stdout.println("Idle Time=" + thisSession.getNavigationIdleTime());
        return CoreProcess.EXEC_OK;
    }

}
