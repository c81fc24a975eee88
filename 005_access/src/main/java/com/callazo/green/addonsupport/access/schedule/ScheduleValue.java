package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.value.Value;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a value of a schedule. Values include only an integer representation
 * of the value and not the specific data type of the schedule. For example,
 * a boolean schedule value is represented as 0 for false, and 1 for true while a
 * multistate schedule is represented as a 1-based value where 0 is Unassigned
 * (if supported).
 *
 */
public interface ScheduleValue<T> extends Value
{
    /**
     * Gets the schedule category for this value.
     * @return the schedule category for this value.
     */
    @NotNull ScheduleCategory<T> getCategory();

    /**
     * Gets the integer representation of the schedule value.
     * Null is returned if there is no value.
     *
     * @return the integer representation of the schedule value or null if there is no value.
     */
    @Nullable T getValue();

    /**
     * Gets the value description.
     * @return the value description.
     */
    @NotNull
    String getDescription();

    /**
     * Gets the description of this schedule value formatting any numeric or date data using
     * the provided Locale.
     * @param locale the locale.
     * @return the description of this schedule value.
     */
    @NotNull String getDescription(@NotNull Locale locale);
}
