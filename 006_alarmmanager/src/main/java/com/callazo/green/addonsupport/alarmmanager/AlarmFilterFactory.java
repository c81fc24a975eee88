package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for alarm filter instances.
 */
public abstract class AlarmFilterFactory {

    /**
     * Inclusivity or exclusivity of limiting alarm.
     */
    public static enum Clusive {
        /**
         * Inclusive keeps the limiting date or alarm itself in the view.
         */
        Inclusive,
        /**
         * Exclusive drops the limiting date or alarm itself, keeping only those strictly beyond
         * it.
         */
        Exclusive
    }

    /**
     * Creates a new instance of an alarm filter factory bean.
     * @return a new instance of an alarm filter factory
     */
    @NotNull
    public static AlarmFilterFactory newInstance() {
        // The instance comes from the application context, not from a constructor, so every
        // setting method is applied to whatever bean that returns.
        return ApplicationContextFactory.getBean(AlarmFilterFactory.class);
    }

    /**
     * Creates an alarm filter factory pre-initialized with a copy of the given filter.
     * @param filter to clone
     * @return new factory pre-initialized with the cloned filter
     */
    @NotNull
    public abstract AlarmFilterFactory copy(@NotNull AlarmFilter filter);

    /**
     * Sets a new date limit to view.
     * <p>Only alarms occurring after the given date will be retrieved in the filter.</p>
     * @param date oldest alarm generation date to include in view
     * @param limitClusivity how to interpret the oldest alarm date
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory from(@NotNull Date date, Clusive limitClusivity);

    /**
     * Sets a new date limit to view.
     * <p>Only alarms occurring before the given date will be retrieved in the filter.</p>
     * @param date youngest alarm generation date to include in view
     * @param limitClusivity how to interpret the youngest alarm date
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory to(@NotNull Date date, Clusive limitClusivity);

    /**
     * Sets a new alarm limit to view.
     * <p>Only alarms occurring after the given alarm will be retrieved in the filter.</p>
     * @param alarm oldest alarm to include in view
     * @param limitClusivity how to interpret the oldest alarm
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory from(@NotNull Alarm alarm, Clusive limitClusivity);

    /**
     * Sets a new alarm limit to view.
     * <p>Only alarms occurring before the given alarm will be retrieved in the filter.</p>
     * @param alarm youngest alarm to include in view
     * @param limitClusivity how to interpret the youngest alarm
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory to(@NotNull Alarm alarm, Clusive limitClusivity);

    /**
     * Retrieve only alarms active at the given date.
     * @param date at which alarms must be active
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory activeAt(@NotNull Date date);

    /**
     * Sets a new location filter to the view.
     * <p>Only alarms occurring at this location will be retrieved in the filter.</p>
     * @param location of the alarm
     * @return updated factory bean
     * @throws IllegalArgumentException if the location cannot be used as a filter
     */
    @NotNull
    public abstract AlarmFilterFactory at(@NotNull Location location) throws IllegalArgumentException;

    /**
     * Adds one or more categories to the list of included categories.
     * <p>Only alarms of the specified category will be retrieved in the filter.</p>
     * <p>If no include category is specified, then any category may appear.</p>
     * @param categories to be included in the result set
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory include(@NotNull AlarmCategory... categories);

    /**
     * Adds one or more categories to the list of excluded categories.
     * <p>Only alarms of not the specified categories will be retrieved in the filter.</p>
     * @param categories to be excluded from the result set
     * @return updated factory bean
     * @see #include
     */
    @NotNull
    public abstract AlarmFilterFactory exclude(@NotNull AlarmCategory... categories);

    /**
     * <p>Filter the ending state of the alarm transition.</p>
     * <p>Only alarms going to one of the specified transition states are retrieved.</p>
     * @param toTransitionStates allowed states
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory toTransitionState(@NotNull AlarmTransitionState... toTransitionStates);

    /**
     * <p>Filter for the previous state of the alarm transition.</p>
     * <p>Only alarms originating from one of the specified transition states are retrieved.</p>
     * @param fromTransitionStates allowed states
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory fromTransitionState(@NotNull AlarmTransitionState... fromTransitionStates);

    /**
     * Retrieve only alarms currently pending acknowledgement.
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory byAcknowledgePending();

    /**
     * Retrieve only alarms currently pending return to normal.
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory byReturnToNormalPending();

    /**
     * Retrieve only closed alarms.
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory byClosed();

    /**
     * Retrieves only alarms whose critical configuration matches the given value.
     * @param critical required critical flag
     * @return updated factory bean
     */
    @NotNull
    public abstract AlarmFilterFactory isCritical(boolean critical);

    /**
     * Creates a filter defined by the parameters of this factory.
     * @return An alarm filter
     */
    @NotNull
    public abstract AlarmFilter create();

}
