package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.pagebuilders.CMnetGraphicsPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PageNotMadeException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * <p>
 * <code>SetRebuildLegacyGraphicsFlag</code> is a {@link com.callazo.green.core.upgrade.Step}
 * executed during the upgrade process to flag the need to rebuild Exec 6 graphics files.
 * The actual rebuild is performed later by calling performRebuildIfNecessary.
 * </p>
 *
 * <p><code>SetRebuildLegacyGraphicsFlag</code> requires no XML sub elements.</p>
 *
 * <p>An example is as follows:</p>
 *
 * <code><pre>
 * &lt;deftype root="defs"&gt;
 *     &lt;step-set root="defs"&gt;
 *         &lt;step name="SetRebuildLegacyGraphicsFlag"/&gt;
 *     &lt;/step-set&gt;
 * &lt;/deftype&gt;
 * </pre></code>
 */

public class SetRebuildLegacyGraphicsFlag implements Step {
    /**
     * This static flag holds across instances and steps until resetFlag is called, so any
     * execution of the step requests one rebuild.
     */
    private static boolean needsRebuild = false;

    public static void resetFlag() {
        needsRebuild = false;
    }

    /**
     * The rebuild runs once however many times execute set the flag; the flag is not cleared here.
     */
    public static void performRebuildIfNecessary() {
        if (needsRebuild) {
            String msg = "Reconverting Exec6 graphics files";
            // The message appears only if the rebuild takes longer than 10000 ms.
            ProgressThread progressThread = new ProgressThread(msg, 10000);

            try {
                CMnetGraphicsPageBuilder_lvl5.buildGraphicPages();
            } catch (PageNotMadeException e) {
                CoreDataSession.getRootSession().logError(ErrorNumber.SYSTEM_FILES_ERROR, "Error re-converting Exec6 graphics files.  " + e.getMessage());
            }
            progressThread.markComplete();
        }
    }
    
    public void execute() {
       needsRebuild = true;
    }

    private static class ProgressThread extends Thread {
        private String progressMsg;
        private long delayTime;
        /**
         * Written by the caller thread and read by the progress thread without volatile; the
         * interrupt is what normally ends the sleep early.
         */
        private boolean stepComplete;

        ProgressThread(String msg, long delay) {
            progressMsg = msg;
            delayTime = delay;
            stepComplete = false;
            start();
        }

        @Override
        public void run() {
            // An interrupt from markComplete ends the sleep early and then skips the message.
            try { Thread.sleep(delayTime); } catch (InterruptedException e) {}
            if (!stepComplete) UpgradeUtility.getUpgradeContext().getReporter().reportMessage(progressMsg);
        }

        public void markComplete() {
            stepComplete = true;
            interrupt();
        }
    }
}
