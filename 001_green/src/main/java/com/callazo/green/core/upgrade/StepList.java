/*
 * Runs its steps in order, emptying itself as it goes; after each step the collected timing info
 * is printed and reset, then progress is reported. If a step throws, it is already removed and
 * later steps remain.
 */
package com.callazo.green.core.upgrade;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({"unchecked"})
public class StepList extends ArrayList {
    public void execute() {
        Iterator iter = iterator();
        while (iter.hasNext()) {
            Step s = (Step) iter.next();

            // each step is removed before it runs, so it is never run again
            iter.remove();

            long startTime = System.nanoTime();
            s.execute();
            long endTime = System.nanoTime();
            UpgradeUtility.updateTimingFor(s, endTime - startTime);

            UpgradeUtility.printAndResetTimingInfo();

            UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
        }
    }
}
