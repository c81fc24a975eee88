package com.callazo.green.addonsupport.access.schedule;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a schedule
 */
public interface Schedule<T>
{
    /**
     * Gets the category of this schedule.
     * @return the category of this schedule.
     */
    @NotNull
    ScheduleCategory<T> getCategory();

    /**
     * Gets the priority of this schedule.
     * @return the priority of this schedule.
     */
    @NotNull
    SchedulePriority<T> getPriority();

    /**
     * Gets the description of this schedule.
     * @return the description of this schedule.
     */
    @NotNull
    String getDescription();

    /**
     * Gets the description of this schedule formatting any numeric or date data using the provided Locale.
     * @param locale the locale.
     * @return the description of this schedule.
     */
    @NotNull
    String getDescription(@NotNull Locale locale);

    /**
     * Gets the template of this schedule.
     * @return the template of this schedule.
     */
    @NotNull
    ScheduleTemplate<T> getTemplate();

    /**
     * Gets a view which describes the effective period of this schedule
     * as of the specified date/time.
     * @param dateTime the reference date/time.
     * @return a schedule view.
     */
    @NotNull
    ScheduleView<T> getView(@NotNull Date dateTime);

    /**
     * Gets the precedence for this schedule.
     * @return the precedence for this schedule.
     */
    @NotNull
    SchedulePrecedence precedence();

    /**
     * Gets an unspecified string that uniquely identifies this schedule. The
     * string is not guaranteed to be the same each time the system is started or
     * shutdown.
     * @return a string that uniquely identifies this schedule.
     */
    @NotNull
    String getLookupString();
}
