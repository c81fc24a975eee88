/*
 * Finds, for each blob master, the highest dbid among its blob and delta blob descendants, and
 * repeats the check for every equipment instance of a master in category 4202496 that has
 * NEXT_BLOB_DBID. If that dbid's unique part has reached the node's NEXT_BLOB_DBID counter, the
 * node's path is reported in red and the counter is raised past it and committed. The work runs in
 * a session opened from the master's session, and execute's finally block closes it.
 */
package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Check for nodes with common definitions and report (and fix) any with blob dbid problems from imports of partial system
 */
public class FindImportProblems implements Task
{
    /**
     * Kept across execute calls and read or set only under this object's lock, so the red header
     * line is written once, before the first reported path.
     */
    private boolean reportedHeader;

    public boolean isMatch(CoreNode node)
    {
        return node.getIsBlobMaster();
    }

    public void execute(CoreNode master)
    {
        CoreDataSession session = null;
        try
        {
            // Session errors in this block are rethrown as UpgradeFailedException, and the finally
            // block closes the session on success and on failure.
            session = CoreDataSession.open(master.getSession());
            CoreNode workMaster = session.getCorrespondingCoreNode(master);
            checkMaster(workMaster);

            if (workMaster.isInCategory(4202496))
            {
                List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(workMaster);
                for (CoreEquipmentNode inst : instances)
                    if (inst.hasAttribute(CoreNode.NEXT_BLOB_DBID))
                        checkMaster(inst);
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception: " + e.getMessage(), e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void checkMaster(CoreNode master)
    {
        try
        {
            // Starting from -1 leaves the result at -1 when no descendant is a blob or delta blob
            // child.
            long maxBlobChildDbid = getMaxDescendantDbid(master, -1);

            int uniquePart = (int)CoreDbid.getUniquePartOfComputedDbid(maxBlobChildDbid);
            // Delta blob dbids store the unique part bit-inverted: for example, an int of -2 gives
            // ~(-2) & 0x7FFFFFFF = 1.
            if (CoreDbid.isDeltaBlobDbid(maxBlobChildDbid))
                uniquePart = ~ uniquePart & 0x7FFFFFFF;

            if (uniquePart >= master.getIntAttribute(CoreNode.NEXT_BLOB_DBID))
            {
                // current blob dbids are invalid - unique part of blob dbid max is >= next autoassigned
                synchronized(this)
                {
                    if (!reportedHeader)
                    {
                        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("The following nodes may have corrupt data caused by importing partial XML. \"Save Status\" and send this to Tech Support", Color.RED);
                        reportedHeader = true;
                    }
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    " + master.getPath(), Color.RED);
                }
                // For example, a largest unique part of 9 against a counter of 5 sets the counter
                // to 10. The commit goes through the work session that execute opened.
                master.setIntAttribute(CoreNode.NEXT_BLOB_DBID, uniquePart+1);
                master.getSession().commit();
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }

    /**
     * Recurses depth first and passes the running maximum through every call. Each child's subtree
     * is searched, but only blob or delta blob children can raise the maximum.
     */
    private static long getMaxDescendantDbid(CoreNode parent, long maxDbid) throws CoreDatabaseException
    {
        List children = parent.getChildren();
        Collections.reverse(children);
        for (Iterator it = children.iterator(); it.hasNext();)
        {
            BaseNode child = (BaseNode)it.next();
            maxDbid = getMaxDescendantDbid(child, maxDbid);
            if (child.getIsBlobChild() || child.getIsDeltaBlobChild())
                maxDbid = Math.max(maxDbid, child.getDbid());
        }

        return maxDbid;
    }
}
