/*
 * Resolves the value of a named report parameter for a spreadsheet function. Each mode builds a
 * ParameterObject from the call arguments. In developer mode, the runnable recalculation pass
 * registers each parameter name in the command queue and reports a second call with the same name
 * as an error. Later passes just return the value. Reporting mode looks the parameter up in the
 * report node's parameter_list and prefers the stored default. Config mode registers the parameter
 * and returns its formula default.
 */
package com.callazo.green.f1j;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.f1j.addin.FuncContext;

public class WPARAM extends AddinBase
{
    private static AddinBase _instance = new WPARAM();
    private WPARAM()
    {
        super("WPARAM", 3, 4);
    }

    public final void handleDeveloperMode(FuncContext fc)
    {
        ContextQueue queue = getCommandQueue(fc);
        ParameterObject po = new ParameterObject(fc);
        // Falls back to the parameter name itself when the formula gives no default.
        String returnVal = (po.defaultVal != null ? po.defaultVal : po.parameter);
        if (queue.isAddinRunnable())
        {
            // The queue is keyed by parameter name, so the first registration in a pass wins and
            // any later one is treated as a duplicate.
            if (queue.getParameterObject(po.parameter) == null)
            { // no existing object found for that parameter_name; so store the new one and use the default value
                queue.putParameterObject(po.parameter, po);
                processReturnValue(fc, returnVal);
            }
            else
            { // duplicated WPARAM function call detected for name; report an error and return an ADDIN error
                ReportingManager.addErrorMessage("WPARAM function call duplicated for name " + po.parameter + ": "
                                                 + "duplicate is type " + po.parameterType
                                                 + " with default value = " + returnVal,
                                                 queue.getBook());
                // A duplicate yields the short value 3 instead of a value.
                fc.setReturnValue((short) 3);
            }
        }
        else
        { // this is not the initial cycle of recalculation
            processReturnValue(fc, returnVal);
        }
    }

    public final void handleReportingMode(FuncContext fc)
    {
        ParameterObject po = new ParameterObject(fc);
        try
        {
            CoreNode paramList = getCommandQueue(fc).getReportNode().getChild("parameter_list");
            CoreNode param     = paramList.getChildByAttribute(CoreNode.KEY, po.parameter);
            ParameterObject newPo = new ParameterObject(param);
            // A default saved in the report node overrides the one written in the formula.
            String returnVal = ((newPo.defaultVal != null) ? newPo.defaultVal : po.defaultVal);
            processReturnValue(fc, returnVal);
        }
        catch (CoreDataSession.ZombieException ex) { throw ex; }
        catch (Throwable ex) { processReturnValue(fc, po.defaultVal); }
    }

    public final void handleConfigMode(FuncContext fc)
    {
        ParameterObject po = new ParameterObject(fc);
        // Unlike the other modes, the queue is fetched from ReportingManager by book rather than
        // through getCommandQueue.
        ContextQueue queue = ReportingManager.getContextQueue(getBook(fc));

        try
        {
            String returnVal = null;
            queue.putParameterObject(po.parameter, po);
            processReturnValue(fc, po.defaultVal);
        }
        catch (Throwable ex) { processReturnValue(fc, po.defaultVal); }
    }
}
