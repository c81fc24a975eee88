package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A single alarm.
 */
public interface Alarm extends Comparable<Alarm> {

    // Static information of the Alarm.

    /**
     * A lookup string that can be passed to the <code>lookup</code> method of the AlarmManager.
     * @return serialized Alarm lookup string
     */
    @NotNull
    String getLookupString();

    /**
     * The location of the alarm.
     * @return alarm location within the system
     * @throws MissingLocationException if the location cannot be obtained.
     */
    @NotNull
    Location getLocation() throws MissingLocationException;

    /**
     * The Incident Group of the alarm.
     * @return Incident Group of this alarm.
     * @throws SystemRuntimeException  If the group cannot be obtained.
     */
    @NotNull
    IncidentGroup getIncidentGroup() throws SystemRuntimeException;

    /**
     * The short text of the alarm.
     * @return short text of the alarm
     */
    @NotNull
    String getShortText();

    /**
     * Long text of the alarm.
     * @return long text of the alarm
     */
    @NotNull
    String getLongText();

    /**
     * The category of the alarm.
     * @return category of the alarm.
     */
    @NotNull
    AlarmCategory getCategory();

    /**
     * The state transition of the alarm, from what state it is leaving.
     * @return from transition state of the alarm
     */
    @NotNull
    AlarmTransitionState getTransitionFromState();

    /**
     * The state transition of the alarm, to what state it is going.
     * @return to transition state of the alarm
     */
    @NotNull
    AlarmTransitionState getTransitionToState();

    /**
     * Returns whether this alarm is a normal alarm.
     * @return <code>true</code> if alarm is a normal alarm
     */
    boolean isStateNormal();

    /**
     * Returns whether the Alarm is configured to be of critical importance.
     * @return <code>true</code> if the alarm is considered critical
     */
    boolean isConfiguredAsCritical();

    /**
     * Returns whether the alarm is configured to be acknowledged.
     * @return <code>true</code> if the alarm should be acknowledged
     */
    boolean isConfiguredToBeAcknowledged();

    /**
     * Returns whether the alarm is configured to return to normal.
     * @return <code>true</code> if the alarm is configured to return to normal
     */
    boolean isConfiguredToReturnToNormal();

    // Dynamic information of the Alarm. This information is subject to change
    // when acknowledging, forcing to normal or deleting alarms.

    /**
     * Returns whether the alarm is closed.
     * @return <code>true</code> if the alarm is closed
     */
    boolean isClosed();

    /**
     * Returns if the alarm has been acknowledged.
     * @return <code>true</code> if the alarm has been acknowledged
     */
    boolean isAcknowledged();

    /**
     * Returns if the alarm has returned to normal.
     * @return <code>true</code> if the alarm has returned to normal
     */
    boolean isReturnedToNormal();

    /**
     * Returns whether the alarm has been forced to normal.
     * @return true if the alarm has been forced to normal.
     */
    boolean isForcedToNormal();

    /**
     *
     * @return the operator that forced the alarm to normal.
     * @throws IllegalStateException if the alarm was not forced to normal
     * @throws MissingOperatorException if the operator is not found
     */
    @NotNull
    Operator getForcedToNormalOperator() throws IllegalStateException, MissingOperatorException;

    /**
     * The time at which the alarm was generated.
     * @return time the alarm was generated
     */
    @NotNull Date getGenerationTime();

    /**
     * The time at which the alarm was received by the alarm system.
     *
     * @return time the alarm was received
     */
    @NotNull Date getReceiptTime();

    /**
     * The time at which the alarm returned to normal.
     * @return time the alarm returned to normal
     * @throws IllegalStateException if the alarm has not returned to normal
     */
    @NotNull Date getReturnToNormalTime() throws IllegalStateException;

    /**
     * Date at which the alarm has been acknowledged.
     * @return the date the alarm was acknowledged
     * @throws IllegalStateException if the alarm has not been acknowledged
     */
    @NotNull Date getAcknowledgeTime() throws IllegalStateException;

    /**
     *
     * @return the operator that acknowledged the alarm
     * @throws IllegalStateException if alarm is not acknowledged
     * @throws MissingOperatorException if the operator is not found
     */
    @NotNull
    Operator getAcknowledgingOperator() throws IllegalStateException, MissingOperatorException;

    /**
     * Whether the alarm can be acknowledged.
     * @return <code>true</code> if alarm can be acknowledged
     */
    boolean canAcknowledge();

    /**
     * Whether the alarm can be forced to normal.
     * @return <code>true</code> if alarm can be forced to normal
     */
    boolean canForceToNormal();

    /**
     * Whether the alarm can be deleted.
     * @return <code>true</code> if alarm can be deleted
     */
    boolean canDelete();

    /**
     * Acknowledges the alarm.
     * @throws WritePrivilegeException if insufficient permission to change this alarm.
     * @throws AlarmActionTimeoutException if the action times out
     * @throws SystemRuntimeException if other errors occur
     * @throws UnsupportedOperationException if the action is not supported for this alarm
     */
    void doAcknowledge() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException;

    /**
     * Forces the alarm to normal.
     * @throws WritePrivilegeException if insufficient permission to change this alarm.
     * @throws AlarmActionTimeoutException if the action times out
     * @throws SystemRuntimeException if other errors occur
     * @throws UnsupportedOperationException if the action is not supported for this alarm
     */
    void doForceToNormal() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException;

    /**
     * Deletes the alarm.
     * @throws WritePrivilegeException if insufficient permission to change this alarm.
     * @throws AlarmActionTimeoutException if the action times out
     * @throws SystemRuntimeException if other errors occur
     * @throws UnsupportedOperationException if the action is not supported for this alarm
     */
    void doDelete() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException;
}
