/*
 * Runs the audit database upgrade while a helper thread reports a waiting message if the upgrade
 * is still running after ten seconds.
 */
package com.callazo.green.core.upgrade.sr7.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

public class UpdateAuditDbStep implements Step {

  public void execute() {
    final String msg = "Upgrading audit database. This may take a while ...";
    ProgressThread progressThread = new ProgressThread(msg, 10000);
    try {
      CoreDatabaseServer.getAuditDB().upgradeAuditDB();
    } catch (Exception e) {
      // Marking the step complete before throwing stops the progress thread from reporting after
      // the failure.
      progressThread.markComplete();
      e.printStackTrace();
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

    /**
     * Sleeps for the delay. markComplete interrupts this sleep, so when the work ends early the
     * flag is already set and nothing is reported.
     */
    public void run() {
      try {
        Thread.sleep(delayTime);
      } catch (InterruptedException e) {
      }
      if (!stepComplete) {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage(progressMsg);
      }
    }

    public void markComplete() {
      stepComplete = true;
      this.interrupt();
    }
  }
}
