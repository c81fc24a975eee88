/*
 * Turns the trace window on or off through TracerFrame's static start and stop methods. With no
 * argument the default is "on". Arguments are compared case-sensitively, and anything other than
 * "on" or "off" returns usageError.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.trace.TracerFrame;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * A utility command to turn tracing on or off.
 */
public class Trace extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xfc;
        info.description = "Turns tracing on or off";
        info.usage =
                  "trace [on] : (default) turns trace window on\r\n"
                + "trace off : turns trace window off";

        info.allowNotLoggedIn = true;
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        String subcommand = nextStringArg("on");
        if (subcommand.equals("on"))
            return doOn();
        if (subcommand.equals("off"))
            return doOff();

        return usageError();
    }

    private int doOn()
    {
        // Returns 0 whatever state the tracer was in before.
        TracerFrame.startTracer();
        return 0;
    }

    private int doOff()
    {
        TracerFrame.stopTracer();
        return 0;
    }
}
