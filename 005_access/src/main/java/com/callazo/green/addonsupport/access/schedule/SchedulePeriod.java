package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a schedule period which is used to define a period in the template timeline
 * for a specific value.
 *
 */
public interface SchedulePeriod<T>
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
     * Gets the start time of the period.
     * @return the start time of the period.
     */
    @NotNull
    SimpleTime getStartTime();

    /**
     * Gets the end time of the period.
     * @return the end time of the period.
     */
    @NotNull
    SimpleTime getEndTime();

    /**
     * Gets the period string in the format of <code>{@link #getStartTime()}-{@link #getEndTime()}={@link #getValue()}</code>
     * @return the period string.
     */
    String toString();
}
