package com.callazo.green.addonsupport.alarmmanager;

import org.jetbrains.annotations.NotNull;

/**
 * Gets notified when an alarm changes.
 */
public interface AlarmListener {
    /**
     * Notifies the listener of a change to an alarm matching its filter.
     * @param alarm the alarm that changed
     * @param reason for this notification
     */
    void handleAlarm(@NotNull Alarm alarm, @NotNull AlarmListener.Reason reason);

    /**
     * Reasons to fire an alarm notification.
     */
    enum Reason {
       /**
        * The alarm has been added.
        */
       ADDED,

       /**
        * The alarm has been deleted.
        */
       DELETED,

       /**
        * The alarm has been acknowledged.
        */
       ACKNOWLEDGED,

       /**
       * The alarm has been cleared.
       */
       CLEAR,

       /**
       * The alarm has returned to normal.
       */
       TO_NORMAL,

       /**
       * The alarm has been closed.
       */
       CLOSED
    }
}
