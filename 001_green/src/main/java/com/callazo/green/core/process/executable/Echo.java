package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * Echo is a helpful utility to see output from other commands run easily in the terminal display
 */
public class Echo
    extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Just like 'echo' in DOS and unix.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // Prints every argument from index 1 onward, joined back into one line; index 0 is taken
        // to be the command name.
        stdout.println(CommandLineUtils.unsplitArgs(args,1));
        return CoreProcess.EXEC_OK;
    }
}
