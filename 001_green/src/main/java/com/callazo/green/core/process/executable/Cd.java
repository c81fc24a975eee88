/*
 * Delegates a directory change to ncd or fcd, chosen by the shell.mode variable, forwarding the
 * same arguments.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Cd extends CoreBuiltinBase {
    static public final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Change working directory/node.";
        info.usage = "This command just selects between ncd and fcd based on $shell.mode\r\nSee ncd and fcd for command line options\r\nYou can change directory/node mode with the 'mode' command, q.v.";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        allowBuiltins();
        // Only the exact value "node", which is also the default when the variable is unset,
        // selects ncd; any other mode runs fcd.
        if (getStringVar("shell.mode", "node").equals("node"))
            return simpleExec("ncd", args);
        return simpleExec("fcd",args);
    }
}
