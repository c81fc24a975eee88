package com.callazo.green.addonsupport.access.schedule;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a schedule view period between two specific date times. The start and end date
 * times are measured from midnight Jan 1, 1970 GMT. The UI will interpret the period
 * based on the local site's time and time zone.
 */
public interface ScheduleViewPeriod<T>
{
    /**
     * Gets the schedule value assigned to this period.
     * @return the schedule value.
     */
    @NotNull
    ScheduleValue<T> getValue();

    /**
     * Gets the raw value assigned to this period. Null is returned if there is no
     * value assigned.
     * @return the raw value or null if no value is assigned.
     */
    @Nullable
    T getRawValue();

    /**
     * Determines if this period represents the start of time as defined by the start week day of 0.
     * @return true if this period represents the start of time.
     */
    boolean isStartOfTime();

    /**
     * Gets the start date/time of the period.
     * @return the start date/time of the period.
     */
    @NotNull
    Date getStartDateTime();

    /**
     * Gets the start time of the period as the number of milliseconds measured from midnight
     * Jan 1, 1970 GMT.
     * @return the start time of the period.
     */
    long getStartDateTimeInMillis();

    /**
     * Determines if this period represents the end of time assigned by the rapid period service.
     * @return true if this period represents the end of time.
     */
    boolean isEndOfTime();

    /**
     * Gets the end date/time of the period.
     * @return the end date/time of the period.
     */
    @NotNull
    Date getEndDateTime();

    /**
     * Gets the end time of the period as the number of milliseconds measured from midnight
     * Jan 1, 1970 GMT.
     * @return the end time of the period.
     */
    long getEndDateTimeInMillis();


    /**
     * Creates a period string. The format of the string will be
     * <id>&lt;value&gt;=&lt;start-date&gt;-&lt;end-date&gt;</id>.
     * @return the period string.
     */
    String toString();
}
