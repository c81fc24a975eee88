/*
 * Walks the tree from the location node and deletes each RA association child that has no children
 * of its own, marking the session modified after each deletion. The walk descends only through
 * children of node type 9, so nodes under other child types are never visited. A
 * TreeWalkerException from the walk is traced and logged to the session as an unknown error, then
 * swallowed.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

public class UpgradeRAAssociations implements UpgradeTask
{
    private static final CJTrace trace = new CJTrace(UpgradeRAAssociations.class);

    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        ctx.getReporter().reportMessage("Upgrading reporting action associations...");

        try
        {
            // A fresh walker is created for each run; start begins processing at the location node
            // itself, so that node's own association container is checked too.
            new HuntAndKillWalker().start(locationNode);
        }
        catch (TreeWalkerException e)
        {
            String msg = "FATAL ERROR : Cannot remove unused reporting action association container nodes.  Reason: ";
            if(trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
        }
    }

    private static class HuntAndKillWalker extends TreeWalker
    {
        public HuntAndKillWalker()
        {
            super(false);
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            //  Remove empty RA association containers
            if (node.hasChild(RefName.RA_ASSOCIATION))
            {

                CoreNode raAssoc = node.getChild(RefName.RA_ASSOCIATION);
                // A container that still holds associations is kept; only empty ones are removed.
                if (!raAssoc.hasChildren())
                {
                    raAssoc.delete();
                    markSessionModified();
                }
            }

            //  Only recurse into children of node type 9.
            walkChildrenList(node.getChildrenByType((short) 9));
        }
    }
}
