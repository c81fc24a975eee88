/*
 * Gathers the nodes chosen by all its selectors into one list without duplicates, keeping the
 * order in which nodes were first seen.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unchecked"})
public class SelectorList extends ArrayList {

    public List selectNodes(CoreNode node)
    {
        // No selectors selects nothing, unlike an empty MatcherList, which matches everything.
        if (isEmpty())
            return Collections.emptyList();

        // A single selector's list is returned as is, with no duplicate removal, timing, progress
        // report or cancellation check.
        if (size() == 1)
            return ((Selector)get(0)).selectNodes(node);

        List results = new ArrayList();
        Selector selector;

        Iterator iter = iterator();
        while(iter.hasNext()) {
            selector = (Selector)iter.next();

            UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
            long startTime = System.nanoTime();

            Iterator selectionIter = selector.selectNodes(node).iterator();
            CoreNode coreNode;
            while (selectionIter.hasNext()) {
                coreNode = (CoreNode)selectionIter.next();

                // contains scans the list using CoreNode equality, so the cost of merging grows
                // with the square of the result size.
                if (!results.contains(coreNode))
                    results.add(coreNode);

                // check for cancellation
                UpgradeUtility.checkForCancelled();
            }

            long endTime = System.nanoTime();
            UpgradeUtility.updateTimingFor(selector, endTime - startTime);
        }

        return results;
    }
}
