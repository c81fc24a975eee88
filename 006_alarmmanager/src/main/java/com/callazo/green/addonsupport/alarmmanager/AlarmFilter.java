package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for alarm filters.
 * Alarm filters are used to filter results when using {@link AlarmManager#getAlarms(AlarmFilter)} and its registered
 * {@link AlarmListener}.
 * <p>Filters are created with an {@link AlarmFilterFactory}.</p>
 *
 * See {@link AlarmFilterFactory}.
 */
public interface AlarmFilter {

    /**
     * Retrieves the location filter currently in effect.
     * @return location filter, or null if not set
     */
    @Nullable Location getLocation();

    /**
     * Retrieves the alarm category filter currently in effect.
     * @return set of categories in the result set or empty if all categories are accepted.
     */
    @NotNull Set<AlarmCategory> getIncludedCategories();

    /**
     * Retrieves the alarm category filter currently in effect.
     * @return set of categories in the result set or empty if no categories are excluded.
     */
    @NotNull Set<AlarmCategory> getExcludedCategories();

    /**
     * Retrieves the oldest allowable alarm date in the view.
     * @return alarm date or missing (null) information
     */
    @Nullable Date getFromDate();

    /**
     * Retrieves the youngest allowable alarm date in the view.
     * @return alarm date or missing (null) information
     */
    @Nullable Date getToDate();

    /**
     * Retrieves the oldest allowable alarm in the view.
     * @return alarm or null if not set
     */
    @Nullable Alarm getFromAlarm();

    /**
     * Retrieves the youngest allowable alarm in the view.
     * @return alarm or null if not set
     */
    @Nullable Alarm getToAlarm();

    /**
     * Whether from alarm date range limit or alarm range limit are exclusive.
     * @return if limiting alarm is allowed in view
     */
    @NotNull AlarmFilterFactory.Clusive getFromClusivity();

    /**
     * Whether to alarm date range limit or alarm range limit are exclusive.
     * @return if limiting alarm is allowed in view
     */
    @NotNull AlarmFilterFactory.Clusive getToClusivity();

    /**
     * Retrieves the date at which alarms in the view must be active.
     * @return date, or null if not set
     */
    @Nullable Date getActiveAt();

    /**
     * Retrieves the transition state filter currently in effect (from state).
     * @return set of states in the result set or empty if all states are accepted.
     * @see #getToTransitionStates()
     */
    @NotNull Set<AlarmTransitionState> getFromTransitionStates();
    /** @see #getFromTransitionStates() */
    @NotNull Set<AlarmTransitionState> getToTransitionStates();

    /**
     * Whether only alarms pending acknowledgement are returned.
     * @return whether the view limitation is relevant.
     */
    boolean getAcknowledgePending();

    /**
     * Whether only alarms pending return to normal are returned.
     * @return whether the view limitation is relevant.
     */
    boolean getReturnToNormalPending();

    /**
     * Whether only closed alarms are returned.
     * @return whether the view limitation is relevant.
     */
    boolean getClosed();

    /**
     * Critical flag filter currently in effect.
     * @return required critical flag, or null if not filtered
     */
    @Nullable Boolean getIsCritical();
}
