package com.callazo.green.addonsupport.access.schedule;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a schedule category.
 *
 */
public interface ScheduleCategory<T>
{
    /**
     * Gets the collection of schedule priorities for schedules belonging to
     * this category. Priorities are listed from the lowest precedence to the highest.
     * @return the collection of schedule priorities for this category ordered by precedence from low to high.
     */
    @NotNull
    Collection<SchedulePriority<T>> getPriorities();

    /**
     * Gets the schedule priority for the specified index. The index is the precedence of the priority where 1
     * represents the lowest precedence.
     * @param index the 1-based index of the schedule priority.
     * @return the schedule priority for the index.
     * @throws IllegalArgumentException thrown if index is out of range.
     */
    @NotNull
    SchedulePriority<T> getPriorityByIndex(int index) throws IllegalArgumentException;

    /**
     * Gets the default schedule value for this category.
     * @return the default schedule value for this category.
     */
    @NotNull
    ScheduleValue<T> getDefaultValue();

    /**
     * Gets the default schedule raw value for this category.
     * @return the default schedule raw value for this category.
     */
    @NotNull
    T getDefaultRawValue();

    /**
     * Gets the collection of schedule values for this category listed in an undetermined order.
     * @return the collection of schedule values for this category.
     */
    @NotNull
    Collection<ScheduleValue<T>> getValues();

    /**
     * Gets the collection of schedule raw values for this category listed in an undetermined order.
     * @return the collection of schedule raw values for this category.
     */
    @NotNull
    Collection<T> getRawValues();

    /**
     * Gets the schedule value for this raw value.
     * @param rawValue the raw value.
     * @return the schedule value for this raw value.
     * @throws IllegalArgumentException thrown if the raw value is not supported.
     */
    @NotNull
    ScheduleValue<T> getValue(@NotNull T rawValue) throws IllegalArgumentException;

    /**
     * Gets the reference name for this category.
     * @return the reference name.
     */
    @NotNull
    String getReferenceName();

    /**
     * Determines if this category is a boolean schedule.
     * <p>The value of a boolean schedule is either {@link com.callazo.green.addonsupport.access.value.BooleanValue#FALSE}
     * or {@link com.callazo.green.addonsupport.access.value.BooleanValue#TRUE}.</p>
     * @return true if schedule is a boolean schedule.
     */
    boolean isBoolean();

    /**
     * Determines if this category is a multi-state schedule.
     * <p>The value of a multi-state schedule is a integer state between 0
     * and the number of states where 0 represents an unassigned state.</p>
     *
     * @return true if schedule is a multi-state schedule.
     */
    boolean isMultiState();
}
