/*
 * Registers the WTREND add-in function with argument 2 as a reference. In developer mode it runs
 * the base handler only when the add-in is runnable. Otherwise it returns the current time
 * converted by ReportingTimeUtils.
 */
package com.callazo.green.f1j;

import com.f1j.addin.FuncContext;

public class WTREND extends AddinBase
{
    private static AddinBase _instance = new WTREND();
    private WTREND()
    {
        super("WTREND", 4, 8);
        setReferenceArgument(2);
    }

    public final void handleDeveloperMode(FuncContext fc)
    {
        if (isAddinRunnable(fc))
        {
            super.handleDeveloperMode(fc);
        }
        else
        {
            fc.setReturnValue(ReportingTimeUtils.convertDateToTime(System.currentTimeMillis()));
        }
    }

}
