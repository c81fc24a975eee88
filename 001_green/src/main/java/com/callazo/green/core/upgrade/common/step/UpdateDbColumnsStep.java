package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * <p>
 * <code>UpdateDbColumnsStep</code> is a {@link com.callazo.green.core.upgrade.Step}
 * that requests the core, event, trend and audit databases to update their column definitions.
 * </p>
 *
 * <p><code>UpdateDbColumnsStep</code> requires no XML sub elements.</p>
 *
 * <p>An example is as follows:</p>
 *
 * <code><pre>
 * &lt;deftype root="defs"&gt;
 *     &lt;step-set root="defs"&gt;
 *         &lt;step name="UpdateDbColumnsStep"/&gt;
 *     &lt;/step-set&gt;
 * &lt;/deftype&gt;
 * </pre></code>
 */

public class UpdateDbColumnsStep implements Step {
    public void execute() {
        String msg = "Updating database column definitions. This may take a while ...";
        // The message shows only if the database updates run longer than 10000 ms.
        ProgressThread progressThread = new ProgressThread(msg, 10000);
        try {
            CoreDatabaseServer.getCoreDB().upgradeDatabase();
            CoreDatabaseServer.getEventDB().upgradeDatabase();
            CoreDatabaseServer.getTrendDB().upgradeDatabase();
            // The databases are updated in this fixed order; a failure stops the rest.
            CoreDatabaseServer.getAuditDB().upgradeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure markComplete is never called, so the progress message may still appear
            // after the exception.
            throw new UpgradeFailedException(e.getMessage(), e);
        }
        progressThread.markComplete();
    }

    private class ProgressThread extends Thread {
        private String progressMsg;
        private long delayTime;
        private boolean stepComplete;

        ProgressThread(String msg, long delay) {
            progressMsg = msg;
            delayTime = delay;
            stepComplete = false;
            start();
        }

        @Override
        public void run() {
            try { Thread.sleep(delayTime); } catch (InterruptedException e) {}
            if (!stepComplete) UpgradeUtility.getUpgradeContext().getReporter().reportMessage(progressMsg);
        }

        public void markComplete() {
            stepComplete = true;
            interrupt();
        }
    }
}
