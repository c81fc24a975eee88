/*
 * Upgrade step that re-applies the existing rules of each source tree under /trees. It works in
 * one writable session opened from the upgrade user session and commits once at the end. For each
 * tree whose type counts as a source tree, a RuleManager fetches its sorted rules and applies them
 * with an empty list as the first argument.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpgradeSourceRefStep implements Step
{

    public void execute()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), CoreDataSession.OPEN_WRITABLE);

            List trees = session.getRoot().evalToNodes("/trees/*");

            Iterator iterator = trees.iterator();
            while (iterator.hasNext())
            {
                CoreNode tree = (CoreNode)iterator.next();
                if (TreeType.isSourceTree(tree.getTreeType()))
                {
                    RuleManager ruleMgr = new RuleManager(tree);
                    List existingRules = ruleMgr.getSortedRulesForTree();
                    // Trees with no rules are skipped, so applyRules is never called with two
                    // empty lists.
                    if (existingRules.size() > 0)
                    {
                        ruleMgr.applyRules(Collections.EMPTY_LIST, existingRules);
                    }
                }
            }

            // One commit covers every tree; a CJException from any tree skips it and is rethrown
            // as UpgradeFailedException.
            session.commit();
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot source rules references: " + e.getMessage(), e);
        }
        finally
        {
            // The session is closed in every case, whether the commit ran or not.
            if (session != null) session.close();
        }
    }
}
