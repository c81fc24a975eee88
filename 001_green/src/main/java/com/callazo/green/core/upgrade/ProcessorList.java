/*
 * Runs every processor on the same node in list order, timing each and reporting progress after
 * it; a processor that throws stops the rest and its time is not recorded.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;

@SuppressWarnings({"unchecked"})
public class ProcessorList extends ArrayList {

    public void execute(CoreNode node)
    {
        for (Object aList : this) {
            Processor p = (Processor) aList;
            long startTime = System.nanoTime();
            p.execute(node);
            long endTime = System.nanoTime();
            UpgradeUtility.updateTimingFor(p, endTime - startTime);

            UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
        }
    }
}
