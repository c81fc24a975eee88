/*
 * Narrows tracing to one class by first setting the defaults and a "*" filter to OFF. Only then is
 * TraceDelegate's class filter raised to GENERAL. Because the wildcard filter is applied first and
 * the specific one second, all other classes stay silent. A TraceDelegate is constructed between
 * those steps and its reference is discarded.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.TraceDelegate;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.awt.Color;

/**
 * A tiny program just to turn CCN timing on.
 */
public class Traceccn extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.userPriv = 0xfc;
        info.description = "Turns tracing on for CCN Comm Timing";
        info.usage = "";

        info.allowNotLoggedIn = true;
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        CJTrace.setDefaults(CJTrace.OFF, Color.BLACK);
        CJTrace.applyFilter("*", CJTrace.OFF);
        new TraceDelegate("dummy");
        CJTrace.applyFilter("com.callazo.green.core.ccn.TraceDelegate", CJTrace.GENERAL);
        return CoreProcess.EXEC_OK;
    }


}
