/*
 * Implements ls as a dispatcher: it runs nls when the shell.mode variable is "node" or unset, and
 * fls for any other value. It passes its own argument array through unchanged and returns the
 * result of whichever command it ran.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ls
        extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "List files/nodes in current working directory/node.";
        info.usage =
                "This command just selects between nls and fls based on $shell.mode\r\n" +
                "See nls and fls for command line options\r\n" +
                "You can change directory/node mode with the 'mode' command, q.v.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        allowBuiltins();

        if (getStringVar("shell.mode", "node").equals("node"))
            return simpleExec("nls", args);
        else
            return simpleExec("fls", args);
    }
}
