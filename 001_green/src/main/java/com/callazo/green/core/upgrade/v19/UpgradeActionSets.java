/*
 * Converts stored action sets in one writable data session that is committed once at the end. The
 * geographic and network trees are each walked by a TreeWalker subclass whose process method
 * converts a node and picks which children to visit. Each direct child of the schedule groups node
 * is converted without descending. A TreeWalkerException or CoreDatabaseException is logged to the
 * upgrade context's session, skipping the commit, and the session is closed whenever it was
 * opened.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Converts the 1.9 action sets found in the geographic tree, the network tree and the
 * schedule groups to the 2.0 format.
 *
 */
public class UpgradeActionSets implements UpgradeTask{
    private static final CJTrace trace = new CJTrace(UpgradeActionSets.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs) {
        ctx.getReporter().reportMessage("Upgrading action sets...");

        CoreDataSession session = null;
        try {
            // The session is writable because the conversions change nodes; the single commit
            // below covers all three passes together.
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            new GeoTreeActionSetWalker().start(session.getExpectedNode("$geo"));
            new NetTreeActionSetWalker().start(session.getExpectedNode("$net"));

            final List<CoreNode> schedGroups = session.getExpectedNode("/trees/groups/schedulegroups").getChildren();
            for (CoreNode group : schedGroups) ActionSetFileManager.convertActionSet19To20(group, false);

            // Reached only if every conversion succeeded, so a failure leaves all three passes
            // uncommitted.
            session.commit();
        } catch (TreeWalkerException e) {
            String msg = "Error upgrading action sets: ";
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(),e);
        } catch (CoreDatabaseException e) {
            String msg = "Error upgrading action sets: ";
            if (trace.general)
                    trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage(),e);
        } finally {
            if (session != null) session.close();
        }
    }

    private static class GeoTreeActionSetWalker extends TreeWalker {

        private GeoTreeActionSetWalker() {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            // A node in category 2105344 is converted with the true flag and its children are not
            // visited. Any other node is converted with true when its node type is 5 and with
            // false otherwise, and then its children are walked.
            if (node.isInCategory(2105344)) {
                ActionSetFileManager.convertActionSet19To20(node, true);
                markSessionModified();
            } else {
                if (node.getNodeType() == 5) ActionSetFileManager.convertActionSet19To20(node, true);
                else ActionSetFileManager.convertActionSet19To20(node, false);
                markSessionModified();
                walkChildrenList(node.getChildren());
            }
        }
    }

    private static class NetTreeActionSetWalker extends TreeWalker {

        /**
         * True while walking below a node in category 3145728.
         */
        private boolean inDriver = false;

        private NetTreeActionSetWalker() {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            ActionSetFileManager.convertActionSet19To20(node, false);
            markSessionModified();
            // Below a node in category 3145728 only children in category 32 are visited, kept at
            // any depth by the inDriver flag; elsewhere all children are walked.
            if (node.isInCategory(3145728)) {
                inDriver = true;
                walkChildrenList(node.getChildrenByCategory(32));
                inDriver = false;
            } else if (inDriver) {
                walkChildrenList(node.getChildrenByCategory(32));
            } else walkChildrenList(node.getChildren());
        }
    }
}
