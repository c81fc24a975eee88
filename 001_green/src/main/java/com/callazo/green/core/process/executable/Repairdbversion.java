/*
 * Implements a developer command, allowed without login, that opens the database for the system
 * named by its argument in tools mode, writes the current version into it and closes it. The
 * version is set only between open and close. A CJException from any of these steps is printed,
 * but the command returns EXEC_OK either way.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Sets the version stored in the database of the given system
 * to the current version.
 *
 */

public class Repairdbversion extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Writes to the database version (use only as directed).";
        info.usage =
                    "repairtdbversion <systemname>" +  "      sets db for <systemname> to current version";
        info.allowNotLoggedIn = true;
        
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public int commandMain()
    {
        // A missing argument defaults to the empty string, which is passed straight to open.
        String systemDir = nextStringArg("");
        try {
            CoreDatabaseServer.open(systemDir, false, false, CoreDatabaseServer.TOOLS_MODE);
            CoreDatabaseServer.setCurrentDbVersion();
            CoreDatabaseServer.close();
            stdout.println("Set database version to current version.");
        } catch (CJException e) {
            stdout.println("set database version failed: " + e);
        }
        return CoreProcess.EXEC_OK;
    }
    
}
