package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemRuntimeException;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of alarms belonging to one incident.
 */
public interface IncidentGroup {
    // static information of the incident group.

    // Alarms in the IncidentGroup.
    @NotNull List<Alarm> getAlarms();

    /**
     * The alarm that opened the incident.
     */
    @NotNull Alarm getStartAlarm();
    /**
     * Alarms after the start alarm, in the order given by the group.
     */
    @NotNull List<Alarm> getSubsequentAlarms();
    /**
     * Throws IllegalStateException while the group has no return-to-normal alarm.
     */
    @NotNull Alarm getReturnToNormalAlarm() throws IllegalStateException;
    boolean isConfiguredToReturnToNormal();

    // dynamic information of the incident group.
    boolean isReturnedToNormal();
    // returns: <code>true</code> if the incident group is closed
    boolean isClosed();
    /**
     * Throws IllegalStateException while the group is still open.
     */
    @NotNull Date getClosedTime() throws IllegalStateException;

    // Operator Interaction
    boolean canClose();

    /**
     * Triggers the close operation for this incident group.
     * @throws AlarmActionTimeoutException if the action times out
     * @throws SystemRuntimeException if other errors occur
     * @throws UnsupportedOperationException if closing is not supported
     */
    void doClose() throws AlarmActionTimeoutException, SystemRuntimeException, UnsupportedOperationException;
}
