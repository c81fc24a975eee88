package com.callazo.green.addonsupport.access.schedule;

import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a view of the schedule values given an initial date/time. The view allows
 * the caller to generate tables showing the current schedule, past upcoming dates, and
 * past dates for a schedule.
 *
 */
public interface ScheduleView<T> extends Iterable<ScheduleViewPeriod<T>>
{
    /**
     * Gets the initial date/time used to determine the view.
     * @return the initial date/time.
     */
    @NotNull
    Date getInitialDateTime();

    /**
     * Gets the value for the initial time.
     * @return the value for the initial time.
     */
    @NotNull
    ScheduleValue<T> getInitialValue();

    /**
     * Gets the raw value for the initial time. Null is returned if there is no current value.
     * @return the value for the initial time or null if there is no current value.
     */
    @Nullable
    T getInitialRawValue();

    /**
     * Gets an iterator for the list of periods in the view where the first period
     * contains the initial date/time. The end date/time of the first period may be beyond
     * the requested initial date/time. If there are no pending periods (i.e., the template
     * is non-perpetual) then the result's value will be the value given to the last period
     * for a periods based template. If the template is a dated list template then there
     * will be no pending periods.
     * @return the current and upcoming periods for this schedule view.
     */
    @NotNull
    Iterator<ScheduleViewPeriod<T>> getFuturePeriods();

    /**
     * Gets an iterator for the list of periods in the view that occurred before the
     * initial date/time. The end date/time of the last period will match the requested
     * initial date/time and the first period's start date/time will be the specified
     * zero date/time. Periods with an equivalent value will be merged so, for example,
     * a schedule which is only occupied on the 1st and 15th of each month will only
     * list one period covering a 14 day period.
     * @return the historical periods for this schedule view.
     */
    @NotNull
    Iterator<ScheduleViewPeriod<T>> getPastPeriods();
}
