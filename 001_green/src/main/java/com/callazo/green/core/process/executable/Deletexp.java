/*
 * Runs the deletexp command, which deletes all expired schedules through the schedule utility. It
 * takes no arguments, prints nothing, and returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.sched.ScheduleUtility;

/**
 * Implements the deletexp command, which deletes all expired schedules.
 */
public class Deletexp extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        // The command is limited to users who hold the unrestricted manual command privilege.
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Delete all expired schedules";
    }

    @Override
    public int builtinMain() {
        ScheduleUtility.deleteAllExpiredSchedules();
        return CoreProcess.EXEC_OK;
    }
}
