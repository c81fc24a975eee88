package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.schedule.template.Continuous;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.schedule.template.DatedList;
import com.callazo.green.addonsupport.access.schedule.template.DatedRange;
import com.callazo.green.addonsupport.access.schedule.template.DatedWeekly;
import com.callazo.green.addonsupport.access.schedule.template.Weekly;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;

import org.jetbrains.annotations.NotNull;

/**
 * Schedules are defined using a template. The template is used to drive scheduled
 * operations such as the output of a binary schedule. Differenct template types provide
 * different scheduling options. Supported templates include:
 * <ul>
 *     <li>{@link Continuous} - Provides a single value that does not change.</li>
 *     <li>{@link DatedList} - Provides a separated events that occur at a specific date
 *     and time.</li>
 *     <li>{@link DatedRange} - Provides events that occur at regular intervals between a
 *     range of dates.</li>
 *     <li>{@link Weekly} - Provides a collection of periods that occur every day of the
 *     week such as 5am to 7pm on every day.</li>
 *     <li>{@link Wildcard} - Provides a collection of periods that occur based on
 *     wildcard values such as every day between January 1 and February 28.
 * </ul>
 *
 */
public interface ScheduleTemplateFactory
{
    /**
     * Creates a new {@link Continuous} template setting the priority and the schedule value
     * to unassigned.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new Continuous template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> Continuous<T> createContinuous(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link Dated} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new Dated template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> Dated<T> createDated(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link DatedWeekly} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new DatedWeekly template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> DatedWeekly<T> createDatedWeekly(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link DatedList} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new DatedList template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> DatedList<T> createDatedList(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link DatedRange} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new DatedRange template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> DatedRange<T> createDatedRange(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link Weekly} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new Weekly template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> Weekly<T> createWeekly(SchedulePriority<T> priority)
            throws IllegalArgumentException;

    /**
     * Creates a new {@link Wildcard} template for the specified priority.
     * @param priority the schedule priority.
     * @param <T> the data type for this scheduler.
     * @return a new Wildcard template for the specified priority.
     * @throws IllegalArgumentException thrown if the priority is not associated to the category
     * for this template factory.
     */
    @NotNull <T> Wildcard<T> createWildcard(SchedulePriority<T> priority)
            throws IllegalArgumentException;
}
