/*
 * Declares the hidden, system-user init process and refuses to run when it is started as an
 * ordinary command.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Init extends CoreProcess {
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_SYSTEM;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "The ultimate ancestor of all processes (supposedly/eventually/maybe).";
        info.usage = "No user process ever calls init, it is called once by the system at boot up.";
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Every invocation prints that init is already running and returns EXEC_ERROR, so typing
     * "init" has no other effect.
     */
    public int main() {
        stderr.println("init is already running.");
        return CoreProcess.EXEC_ERROR;
    }

}
