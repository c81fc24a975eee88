/*
 * Command that commits the database session of the current node and confirms this on stdout; its
 * info records the FUNC_MANUAL_CMD_UNRESTRICTED privilege.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Issues a database commit to commit changes
 */
public class Commit extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Commits database changes to the current session.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // Commits whatever is pending on the current node's session; the confirmation below prints
        // only if commit returns without throwing.
        getCurrentNode().getSession().commit();

        stdout.println("database changes committed.");
        return CoreProcess.EXEC_OK;
    }
}
