/*
 * Points the location node at the event categories action set. For each direct child it then
 * deletes that child's description node and clears its own action set. A CJException is logged as
 * fatal to the upgrade context's session and not rethrown.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Assigns the event categories action set to the location node, then deletes the
 * description child and clears the action set of each category.
 *
 */
public class UpgradeEventCategories implements UpgradeTask {
    private static final CJTrace trace = new CJTrace(UpgradeEventCategories.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        ctx.getReporter().reportMessage("Upgrading event categories...");

        try{
            // The location node is set first, so it stays changed even if a category later fails.
            locationNode.setAttribute(CoreNodeConstants.ACTION_SET, "/defs/ui/filesets/eventCategories");
            final List<CoreNode> children = locationNode.getChildren();
            // A failure part way through stops the loop. Earlier categories are left changed and
            // later ones untouched.
            for (CoreNode category : children) {
                category.getChild("description").delete();
                category.setAttribute(CoreNodeConstants.ACTION_SET, null);
            }
        } catch (CJException e) {
            String msg = "FATAL ERROR : Cannot upgrade event categories: ";
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
    }
}
