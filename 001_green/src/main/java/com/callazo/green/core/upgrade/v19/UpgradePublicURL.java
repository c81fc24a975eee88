/*
 * Moves the value of the miscellaneous public IP address node into the value attribute of the
 * public URL node, then deletes the IP address node. Expression, data value and database failures
 * are traced when general tracing is on and logged to the session as an unknown error. They are
 * not rethrown, so doWork returns normally after any of them.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

public class UpgradePublicURL implements UpgradeTask
{
    private static final CJTrace trace = new CJTrace(UpgradePublicURL.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        ctx.getReporter().reportMessage("Upgrading public URL...");

        //  We do this by moving the value of the miscellaneous public IP address
        //  into the public URL location.
        String msg = "FATAL ERROR : Cannot upgrade public URL: ";
        try
        {
            CoreNode ipAddress = locationNode.evalToNode("/trees/config/system/miscellaneous/public_ip_address");
            CoreNode publicURL = locationNode.evalToNode("/trees/config/system/miscellaneous/public_url");
            // The value is copied before the delete so the address is read while its node still
            // exists. If setting the value throws, the delete is skipped and the old IP address
            // node stays in place.
            publicURL.setAttribute(CoreNode.VALUE, ipAddress.getValueString());
            ipAddress.delete();     //  Get rid of the old one, too.
        }
        catch (CoreExpressionException e)
        {
            if(trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
        catch (CJDataValueException e)
        {
            if(trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
        catch (CoreDatabaseException e)
        {
            if(trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
    }
}
