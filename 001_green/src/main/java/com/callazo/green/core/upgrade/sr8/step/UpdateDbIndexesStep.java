/*
 * Upgrade step that adds index DATERANGE_IDX on DATE_STAMP_ of the audit table AUDITLOGDATA. It
 * skips this for pre-2.0 upgrades or when the index already exists. While the CREATE INDEX runs, a
 * ProgressThread waits ten seconds. If the step has not called markComplete by then, the thread
 * posts a progress message to the reporter.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

public class UpdateDbIndexesStep implements Step
{
    public void execute()
    {
        // Nothing to do when upgrading from pre-2.0.
        if (UpgradeUtility.getUpgradeContext().isUpgradeFromPre20())
        {
            return;
        }

        // See if this index has already been added
        if (!CoreDatabaseServer.getAuditDB().hasIndex("DATERANGE_IDX","AUDITLOGDATA"))
        {
            final String msg = "Adding AUDITLOGDATA table index. This may take a while ...";

            // Report progress to the ui if adding the index takes longer than the delay.
            ProgressThread progressThread = new ProgressThread(msg, 10000); // 10 seconds

            try
            {
                CoreDatabaseServer.getAuditDB().executeUpdate("CREATE INDEX DATERANGE_IDX ON AUDITLOGDATA (DATE_STAMP_)");
            }
            catch (DatabaseException e)
            {
                throw new UpgradeFailedException("Error adding index to audit database.", e);
            }

            // Sets the flag and interrupts the sleeping thread, so an index build finishing within
            // ten seconds ends the thread early with no message.
            progressThread.markComplete();
        }
    }

    /**
     * A thread that reports progress when the step takes too long.
     */
    private class ProgressThread extends Thread
    {
        private String progressMsg;
        private long delayTime;
        /**
         * Written by the upgrade thread in markComplete and read by run once its sleep ends.
         */
        private boolean stepComplete;

        ProgressThread(String msg, long delay)
        {
            progressMsg = msg;
            delayTime = delay;
            stepComplete = false;
            // The thread starts inside the constructor, so the delay is counted from just before
            // the index creation begins.
            start();
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt from markComplete cuts this sleep short; the flag check below then
                // decides whether to report.
                sleep(delayTime);
            }
            catch (InterruptedException ignored)
            {
            }

            if (!stepComplete)
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage(progressMsg);
            }
        }

        public void markComplete()
        {
            stepComplete = true;
            interrupt();
        }
    }
}
