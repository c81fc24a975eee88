package com.callazo.green.core.upgrade.v20b1;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *  Upgrade sites table for new privileges
 */

public class UpgradeSites implements UpgradeTask
{
	private static final CJTrace trace = new CJTrace(UpgradeSites.class);

	/**
	 * This method does the actual work for this task.
	 * Each site gets a new edit privilege on its time sync and time zone settings.
	 * @param ctx      an interface that can be used to find our way around the space
	 * @param parentNode node corresponding to the container specified in the upgrade xml file
	 * @param attrs      attributes specified in the upgrade xml file
	 */
	public void doWork (UpgradeContext ctx, CoreNode parentNode, Attributes attrs) {
		final UpgradeProgressReporter reporter = ctx.getReporter();
		reporter.reportMessage ("Upgrading sites...");
		// 105 is the site node type
		List sites = parentNode.getChildrenByType((short) 105);

		// Each site gets edit privilege 214 on its time sync enable and time zone settings.
		for (Iterator it = sites.iterator(); it.hasNext();) {
			CoreNode site = (CoreNode) it.next();
			try {
				CoreNode enable = site.getChild("enable_timesync");
				enable.setIntAttribute(CoreNode.PRIV_EDIT, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
				CoreNode timezone = site.getChild("timezone");
				timezone.setIntAttribute(CoreNode.PRIV_EDIT, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
			} catch (CoreNotFoundException e) {
				String msg = "Error upgrading sites: ";
				if (trace.general)
					trace.error(msg, e);
				ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(), e);
				// The first site missing either child ends the task, so sites after it are not
				// upgraded. Sites handled before it keep their changes.
				return;
			}
		}
	}
}
