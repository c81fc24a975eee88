package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a schedule template which is used to drive operation of the schedule. There
 * are different types of templates and the following interfaces can be used
 * to determine the specific type of template.
 * <ul>
 *     <li>{@link Continuous}</li>
 *     <li>{@link DatedList}</li>
 *     <li>{@link DatedRange}</li>
 *     <li>{@link Weekly}</li>
 *     <li>{@link Wildcard}</li>
 * </ul>
 */
public interface ScheduleTemplate<T>
{
   /**
    * Gets the schedule for this template or null if the template is detached
    * from the schedule.
    * @return the schedule for this template.
    */
   @Nullable
   Schedule<T> getSchedule();

    /**
     * Gets the category of this schedule template.
     * @return the category of this schedule template.
     */
    @NotNull
    ScheduleCategory<T> getCategory();

    /**
     * Gets the priority of this schedule template.
     * @return the priority of this schedule template.
     */
    @NotNull
    SchedulePriority<T> getPriority();

    /**
     * Gets the template description.
     * @return the description of the template.
     */
    @NotNull
    String getDescription();

    /**
     * Gets the description of this template formatting any numeric or date data using
     * the provided Locale.
     * @param locale the locale.
     * @return the description of the template.
     */
    @NotNull String getDescription(@NotNull Locale locale);

    /**
     * Sets the description of this template.
     * @param description the description of the schedule.
     */
    void setDescription(String description)
        throws WritePrivilegeException;

    /**
     * Adds a new period to this template. This method is supported for
     * periods based templates.
     * @param period the period to add.
     * @throws IllegalArgumentException thrown if the period overlaps existing periods for this template.
     */
    void addPeriod(@NotNull SchedulePeriod<T> period)
        throws IllegalArgumentException, WritePrivilegeException;

    /**
     * Removes all existing periods for this template. This method is supported for periods
     * based templates.
     */
    void clearPeriods()
            throws WritePrivilegeException;

    /**
     * Removes a specific period for this template. This method is supported for periods
     * based templates.
     * @param period the period to remove.
     */
    void removePeriod(@NotNull SchedulePeriod<T> period)
            throws IllegalArgumentException, WritePrivilegeException;

    /**
     * Gets an ordered collection of periods for the template. Periods are ordered by
     * the start time with the earliest time coming first. This method is supported
     * for all periods based templates.
     * @return the ordered collection of periods defining the template.
     */
    @NotNull
    SortedSet<SchedulePeriod<T>> getPeriods();

    /**
     * Sets the default periods for the periods based template.
     */
    void setPeriodsToDefault()
            throws WritePrivilegeException;

    /**
     * Makes a new unconfigured schedule period for this template's schedule value type.
     * @return a new schedule period.
     */
    @NotNull
    PeriodStart<T> makePeriod();

    /**
     * Dispatches the template to the handler allowing the handler's specific {@code handleXxx}
     * method to be called based on the template type.
     * @param handler the schedule template handler.
     * @param args optional arguments.
     * @throws AbstractMethodError thrown if the dispatch mechanism cannot identify the
     * best method for the handler.
     */
    void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args)
            throws AbstractMethodError;

    /**
     * Dispatches the template to the handler allowing the handler's specific {@code handleXxx}
     * method to be called based on the template type.
     * @param handlerResult the schedule template handler.
     * @param args optional arguments.
     * @throws AbstractMethodError thrown if the dispatch mechanism cannot identify the
     * best method for the handlerResult.
     */
    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handlerResult, Object... args)
            throws AbstractMethodError;
}
