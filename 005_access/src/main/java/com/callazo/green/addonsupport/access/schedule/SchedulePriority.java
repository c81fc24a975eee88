package com.callazo.green.addonsupport.access.schedule;

import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a priority type (such as default, emergency, or override). Each category has
 * one or more priorities. Each priority may have default periods which are used when a
 * schedule of this priority is based on a periods driven template. Default periods are
 * the periods that are applied when a schedule first selects a priority type.
 *
 */
public interface SchedulePriority<T>
{
    /**
     * Gets the description of the priority.
     * @return the description of the priority.
     */
    @NotNull
    String getDescription();

    /**
     * Gets the description of this priority formatting any numeric or date data using
     * the provided Locale.
     * @param locale the locale.
     * @return the description of the priority.
     */

    @NotNull String getDescription(@NotNull Locale locale);

    /**
     * Gets the 1-based index of this priority measured from lowest to highest precedence.
     * @return the 1-based index of this priority measured from lowest to highest precedence.
     */
    int getIndex();

    /**
     * Gets the collection of the default periods used by periods based schedule templates.
     * @return the collection of default periods defining this priority.
     */
    @NotNull
    SortedSet<SchedulePeriod<T>> getDefaultPeriods();

    /**
     * Determines if this priority supports the specified template.
     * @return <code>true</code> if this priority supports the template.
     * @throws IllegalArgumentException thrown if the specified template class is not handled by the system.
     */
    boolean supportsTemplate(@NotNull Class<? extends ScheduleTemplate> templateClass) throws IllegalArgumentException;
}
