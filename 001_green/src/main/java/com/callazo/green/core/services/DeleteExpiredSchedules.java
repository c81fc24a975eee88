/*
 * Runs a recurring task that deletes expired schedules at a time taken from configuration. start
 * and reloadTime cancel any pending run first. When the auto-delete flag in the config tree is
 * true, they schedule the shared event at the next configured deletion time. Each run calls
 * ScheduleUtility.deleteAllExpiredSchedules and then rescheduleInDays(1). Because reloadTime
 * unschedules first, it can be called again after the configuration changes.
 */
package com.callazo.green.core.services;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.Date;

public class DeleteExpiredSchedules {
    private static final CJTrace trace = new CJTrace(DeleteExpiredSchedules.class);

    private static TimedEvent event = new TimedEvent() {
        @Override
        public void run() {
            if (trace.general) trace.info("Deleting expired schedules... current time is: " + new Date(CJIO.currentTimeMillis()));
            ScheduleUtility.deleteAllExpiredSchedules();
            rescheduleInDays(1);
        }

        @Override
        public String getName() {
            return "Delete Expired Schedules";
        }
    };

    public static void start() {
        reloadTime();
    }

    public static void reloadTime() {
        // Unscheduling first means that a disabled flag or a failed read leaves no run pending
        // from an earlier call.
        event.unschedule();
        Date initialTime = getInitialTime();
        if (initialTime != null) {
            event.schedule(initialTime);
        }
    }

    /**
     * Returns null when auto-delete is off or the database read fails, and reloadTime then
     * schedules nothing.
     */
    private static Date getInitialTime() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();

            final CoreBooleanNode autoDeleteEnableNode = (CoreBooleanNode) session.getRoot().evalToNode("/trees/config/system/scheduledeletion/autodeleteenable");
            if (!autoDeleteEnableNode.getValue())
                return null;
            final CoreTimeNode scheduleDeletionTimeNode = (CoreTimeNode) session.getRoot().evalToNode("/trees/config/system/scheduledeletion/deletiontime");
            // If today's deletion time has already passed, use the same time tomorrow
            final CJTimeContent timeContent = scheduleDeletionTimeNode.getValue();
            Date time = timeContent.getTimeRelativeToNow();
            // Example: at 14:00 with a deletion time of 02:00, if getTimeRelativeToNow returns
            // today 02:00, that is past, so 86,400,000 ms are added to give 02:00 tomorrow.
            if (time.getTime() < CJIO.currentTimeMillis()) time.setTime(time.getTime() + (24 * 60 * 60 * 1000));
            return time;
        } catch (CJException ex) {
            if (trace.general) trace.error("Failed to read from database: ", ex);
            return null;
        } finally {
            // Closing in finally also releases the session on the early null return and on the
            // error path.
            if (session != null) session.close();
        }
    }

}
