/*
 * Runs the deferaccessfor command, which switches the field data session behind the current node's
 * session into deferred access mode and confirms it. It takes no arguments and always returns
 * EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Implements the deferaccessfor command, which puts the session into deferred access mode.
 */
public class Deferaccessfor extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        // The command is available only to users who hold this privilege.
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Sets us into deferred access mode.";
        info.usage =
                "deferaccessfor ..................... Sets us into deferred access mode.\r\n";
    }

    @Override
    public int builtinMain() {
        // The change applies to the current node's session, not to any other session.
        getCurrentNode().getSession().getFieldDataSession().deferAccess();
        stdout.println("Deferred Access enabled");
        return CoreProcess.EXEC_OK;
    }
}
