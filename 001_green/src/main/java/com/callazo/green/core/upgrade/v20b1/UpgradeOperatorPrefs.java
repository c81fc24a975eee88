package com.callazo.green.core.upgrade.v20b1;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *  This class handles upgrading the UI preferences sub-branch in the operator section of the system. Specifically,
 *  it sets privileges on the preferences, clears the privileges of the schedule auto-download preference, fixes the
 *  auto-logout limits and removes report assignments that have no definition.
 */

public class UpgradeOperatorPrefs implements UpgradeTask
{
	private static final CJTrace trace = new CJTrace(UpgradeOperatorPrefs.class);

	/**
	 * This method does the actual work for this task.
	 *
	 * @param ctx      an interface that can be used to find our way around the space
	 * @param parentNode node corresponding to the container specified in the upgrade xml file
	 * @param attrs      attributes specified in the upgrade xml file
	 */

	public void doWork(UpgradeContext ctx, CoreNode parentNode, Attributes attrs) {
		// try to get the progress reporter interface if interested
		final UpgradeProgressReporter reporter = ctx.getReporter();
		reporter.reportMessage("Upgrading operator preferences...");
		try {
			CoreNode opListNode = parentNode.getChild("operatorlist");
			List operators = opListNode.getChildren();
			// The report definitions are looked up once, before the loop, and reused to check
			// every operator's report assignments.
			CoreNode reportDefListNode = opListNode.evalToNode("/defs/reports");

			for (Iterator it = operators.iterator(); it.hasNext(); ) {
				CoreNode operator = (CoreNode) it.next();
				CoreNode preferences = operator.getChild("preferences");
				// View and edit access to the preferences branch is set to privilege 1002 for
				// every operator.
				preferences.setIntAttribute(CoreNode.PRIV_VIEW, PrivilegeSet.EDIT_USER_PREFERENCES);
				preferences.setIntAttribute(CoreNode.PRIV_EDIT, PrivilegeSet.EDIT_USER_PREFERENCES);

				CoreNode autoDownloadSchedules = preferences.getChild("autoDownloadSchedules");
				// Clearing these privileges on the auto-download preference stops it from carrying
				// the 1002 values set on its parent branch.
				autoDownloadSchedules.clearAttribute(CoreNode.PRIV_VIEW);
				autoDownloadSchedules.clearAttribute(CoreNode.PRIV_EDIT);

				CoreNode lvl5_auto_logout = preferences.getChild("lvl5_auto_logout");
				int dbValue = lvl5_auto_logout.getIntAttribute(CoreNode.VALUE);
				// A stored value of 600 is changed to -1; any other value the operator set is
				// kept. The new minimum of -1 allows this value.
				if (dbValue == 600)
					lvl5_auto_logout.setIntAttribute(CoreNode.VALUE, -1);
				lvl5_auto_logout.setIntAttribute(CoreNode.MAXIMUM, 1800000);
				lvl5_auto_logout.setIntAttribute(CoreNode.MINIMUM, -1);

				CoreNode reportListNode = operator.getChild("reports");
				List reports = reportListNode.getChildren();
				// Now remove assignments of reports that don't have valid definitions
				for (Iterator iter = reports.iterator(); iter.hasNext(); ) {
					CoreNode report = (CoreNode) iter.next();
					try {
						reportDefListNode.getExpectedChild(report.getReferenceName());
					} catch (CoreIntegrityException ex) {
						// remove it if it has no definition
						report.delete();
					}
				}
			}
		} catch (CJException e) {
			String msg = "FATAL ERROR: Cannot upgrade operators. ";
			if (trace.general)
				trace.error(msg, e);
			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
		}
	}
}
