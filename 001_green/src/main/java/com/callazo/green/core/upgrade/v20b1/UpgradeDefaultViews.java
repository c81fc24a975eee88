package com.callazo.green.core.upgrade.v20b1;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

/*
 * This class points every ~defaultactionsviews node below the given location at the
 * "/defs/core/~defaultactionsviews" definition.
**/

public class UpgradeDefaultViews implements UpgradeTask
{
	/**
	 * The tracer is shared by every instance of this task.
	 */
	private static final CJTrace trace = new CJTrace(UpgradeDefaultViews.class);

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
		reporter.reportMessage("Upgrading default views...");
		// Start with the location node we were given
		try {
			// The walk starts at the given location, so only ~defaultactionsviews nodes at or
			// below it are changed.
			new MyWalker().start(parentNode);
		} catch (TreeWalkerException e) {
			String msg = "FATAL ERROR: Cannot upgrade default views. ";
			if (trace.general)
				trace.error(msg, e);
			// The error is logged and not rethrown, so the upgrade run goes on even if the walk
			// stopped partway.
			ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
		}
	}

	/**
	 * Walks the children lists of the tree; any ~defaultactionsviews node found gets the new definition,
	 * any other node has its children walked.
	 */
	private static class MyWalker extends TreeWalker
	{
		@Override
		protected void process(CoreNode node) throws Exception {
			// A matching node is not walked further, so any ~defaultactionsviews nodes nested
			// below it keep their old definition.
			if (node.getReferenceName().equals("~defaultactionsviews")) {
				node.setAttribute(CoreNode.DEFINITION, "/defs/core/~defaultactionsviews");
				// The session is flagged as modified so the new definition is persisted.
				markSessionModified();
			} else {
				walkChildrenList(node.getChildren());
			}
		}
	}

}
