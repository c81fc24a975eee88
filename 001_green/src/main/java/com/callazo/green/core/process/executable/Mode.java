/*
 * Command that switches the shell between node mode and file mode by setting the shell.mode local
 * variable. The usage text ties that value to whether cd, ls and pwd act on nodes or on
 * directories.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * <h3>Mode</h3>
 * 
 */
public class Mode extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv    = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description = "Changes working mode (directory/node) of the current shell session.";
        info.usage       =
"mode node     change to database mode - cd/ls/pwd work on nodes.\r\n" +
"mode file     change to file system mode - cd/ls/pwd work on directories.";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        String subcommand = nextStringArg("<none>");

        if (subcommand.equals("node"))
            setLocalObjectVar("shell.mode", "node");
        else
        if (subcommand.equals("file"))
            setLocalObjectVar("shell.mode", "file");
        else
            return usageError();

        return CoreProcess.EXEC_OK;
    }
}
