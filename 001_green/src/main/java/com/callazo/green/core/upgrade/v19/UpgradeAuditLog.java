/*
 * Moves the audit log settings to new nodes. The value strings of the old logenable and
 * logfilename nodes under /trees/config/system/auditlogging are written to the matching nodes
 * under its auditlogfile child, and the old nodes are then deleted. AuditLog.stop is called after
 * each value is set. Expression, data-value and database failures are logged as fatal to the
 * upgrade context's session but not rethrown.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

/**
 * Copies the logenable/logfilename values stored under System/auditlogging into the
 * "auditlogfile" folder below it, then deletes the old nodes.
 *
 */
public class UpgradeAuditLog implements UpgradeTask {
    private static final CJTrace trace = new CJTrace(UpgradeAuditLog.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        ctx.getReporter().reportMessage("Upgrading audit log...");

        String msg = "FATAL ERROR : Cannot upgrade audit log: ";
        try {
            // The path is absolute, so locationNode only supplies the context for evaluating it.
            CoreNode auditLogRoot = locationNode.evalToNode("/trees/config/system/auditlogging");

            CoreNode oldLogEnable = auditLogRoot.getChild("logenable");
            CoreNode oldLogFileName = auditLogRoot.getChild("logfilename");
            CoreNode newLogEnable = auditLogRoot.getChild("auditlogfile").getChild("logenable");
            CoreNode newLogFileName = auditLogRoot.getChild("auditlogfile").getChild("logfilename");

            newLogEnable.setAttribute(CoreNode.VALUE, oldLogEnable.getValueString());
            AuditLog.stop();

            newLogFileName.setAttribute(CoreNode.VALUE, oldLogFileName.getValueString());
            AuditLog.stop();

            // Deletion comes last, so a failure while copying leaves the old values in place.
            oldLogEnable.delete();
            oldLogFileName.delete();
        } catch (CoreExpressionException e) {
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        } catch (CJDataValueException e) {
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        } catch (CoreDatabaseException e) {
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
    }
}
