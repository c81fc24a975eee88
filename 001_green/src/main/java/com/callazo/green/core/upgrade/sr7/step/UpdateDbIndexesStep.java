/*
 * Adjusts the trend and event database structure according to the trend database's type. For an
 * Access database it drops old indexes and adds a combined trend index. For MySQL it raises the
 * TRENDDATA row limit, and for any other type it does nothing. Each branch runs a progress thread
 * that reports its message if the work lasts past ten seconds.
 */
package com.callazo.green.core.upgrade.sr7.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

public class UpdateDbIndexesStep implements Step {

  public void execute() {
    TrendDB trendDB = CoreDatabaseServer.getTrendDB();
    EventDB eventDB = CoreDatabaseServer.getEventDB();

    if (trendDB.isAccessDB()) {
      final String msg = "Adding TRENDDATA table index. This may take a while ...";
      ProgressThread progressThread = new ProgressThread(msg, 10000);
      try {
        // Each drop ignores its own error, e.g. an index not being there, so the remaining
        // drops and the create still run.
        dropIndex(trendDB, "drop index TID on TRENDDATA");
        dropIndex(trendDB, "drop index SEQUENCENUMBER_ on TRENDDATA");
        dropIndex(trendDB, "drop index TID_ on SEQNUMDATA");
        dropIndex(trendDB, "drop index DATE_STAMP_ on SEQNUMDATA");

        dropIndex(eventDB, "drop index RECORD_ID_ on EVENT_RECORD");
        dropIndex(eventDB, "drop index EQUIPMENT_DBID_ on EVENT_RECORD");
        dropIndex(eventDB, "drop index EVENT_RECORD_TEXTRECORD_ID_ on EVENT_RECORD_TEXT");

        // Only this create can reach the catch below, because dropIndex swallows its own errors. A
        // failed create is ignored as well, and the step still succeeds.
        trendDB.executeUpdate("create index TIDDATE_IDX on TRENDDATA (TID_, DATE_STAMP_)");
      } catch (DatabaseException e) {
        // Database errors are ignored here, e.g. the case of an index not being there.
      }

      // Reached after success or after an ignored database error, and ends the progress thread's
      // wait.
      progressThread.markComplete();
    } else if (trendDB.isMySqlDB()) {
      final String msg = "Increasing maximum size limit for TRENDDATA table. This may take a while ...";
      ProgressThread progressThread = new ProgressThread(msg, 10000);
      try {
        // Unlike in the Access branch, a failure here is reported and logged, and it aborts the
        // upgrade.
        trendDB.executeUpdate("alter table TRENDDATA max_rows = 4294967295");
      } catch (DatabaseException e) {
        final String errMsg = "Encountered error while increasing maximum size limit for TRENDDATA table :" + e.getMessage();
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage(msg);
        CJProduct.logFault(errMsg, e);
        throw new UpgradeFailedException(msg, e);
      }
      progressThread.markComplete();
    }
  }

  /**
   * There are two overloads because the trend and event databases have separate types. Both run
   * the statement and discard its error.
   */
  private static void dropIndex(TrendDB db, String sql) {
    try {
      db.executeUpdate(sql);
    } catch (DatabaseException e) {
      // Ignored, e.g. the case of an index not being there.
    }
  }

  private static void dropIndex(EventDB db, String sql) {
    try {
      db.executeUpdate(sql);
    } catch (DatabaseException e) {
      // Ignored, e.g. the case of an index not being there.
    }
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
     * If markComplete interrupts the sleep, the flag is already true and no message is shown.
     * Otherwise the message appears once after the delay.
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
