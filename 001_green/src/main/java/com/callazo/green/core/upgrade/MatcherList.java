/*
 * Matcher decides whether a node qualifies; MatcherList treats matchers as alternatives.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;

public class MatcherList extends ArrayList {
    public boolean isMatch(CoreNode node)
    {
        // An empty list matches every node, so a task built without a <match> element applies to
        // all nodes.
        if (isEmpty())
            return true;

        Matcher m;
        Iterator iter = iterator();
        while(iter.hasNext()) {
            m = (Matcher)iter.next();

            UpgradeUtility.getUpgradeContext().getReporter().reportProgress();

            boolean isMatch = false;
            long startTime = System.nanoTime();
            // The finally block records the matcher's time even when it throws.
            try {
                isMatch = m.isMatch(node);
            }
            finally {
                long endTime = System.nanoTime();
                UpgradeUtility.updateTimingFor(m, endTime - startTime);
            }
            if (isMatch)
                return true;
        }

        return false;
    }
}
