package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Finds children under roles whose dbids do not belong to the role's master dbid and replaces
 * them with clones under the same parent and reference name. This can affect any reference
 * names under roles, not only permissions.
 */
public class FindRoleProblems implements Task
{
    public boolean isMatch(CoreNode node)
    {
        return true;
    }

    public void execute(CoreNode rolesRoot)
    {
        for (Iterator it = rolesRoot.getChildren().iterator(); it.hasNext();)
        {
            CoreNode aRole = (CoreNode) it.next();
            // Each role is its own master, so every child below it should carry the role's dbid in
            // its master part.
            FixRoleWalker fw = new FixRoleWalker(aRole.getDbid());
            try
            {
                fw.start(aRole);
                if (fw.foundProblem)
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    Fixed role " + aRole.getFullPath());
            }
            catch (TreeWalkerException e)
            {
                throw new UpgradeFailedException(e.getMessage(), e);
            }
        }
    }

    /**
     * Walks a role's subtree and replaces every child whose dbid names a different master.
     */
    private class FixRoleWalker extends TreeWalker
    {
        long masterDbid;
        boolean foundProblem;

        public FixRoleWalker(long mDbid)
        {
            super(true);
            masterDbid = mDbid;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            List children = node.getChildren();
            for (Object childObject : children)
            {
                CoreNode child = (CoreNode) childObject;
                long masterPartOfChildDbid = CoreDbid.getMasterPartOfComputedDbid(child.getDbid());
                if (masterPartOfChildDbid != masterDbid)
                {
                    // found one
                    if (!foundProblem)
                        foundProblem = true;
                    // copy to same type with "_temp" added to reference name and then delete ref name and
                    // add expected name to replacement part
                    String origRefName = child.getReferenceName();
                    // The clone takes a temporary reference name first because the original still
                    // holds the name until it is deleted.
                    CoreNode newChild = child.clone(node, origRefName+"_temp");
                    child.delete();
                    // Only after the delete is the original name free to give back to the
                    // replacement.
                    newChild.setReferenceName(origRefName);
                }
            }
            // Children are read again so the walk goes into the replacements, not the deleted
            // nodes.
            walkChildrenList(node.getChildren());
        }
    }
}
