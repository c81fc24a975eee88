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
 * Defines a callback handler that returns a result which is invoked when a particular {@link ScheduleTemplate} is handled.
 */
public interface ScheduleTemplateHandlerResult<T>
{
    /**
     * Invoked when the template is a {@link Continuous} template.
     * @param template the Continuous template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleContinuous(@NotNull Continuous template, Object... args);

    /**
     * Invoked when the template is a {@link Dated} template.
     * @param template the Dated template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleDated(@NotNull Dated template, Object... args);

    /**
     * Invoked when the template is a {@link DatedWeekly} template.
     * @param template the DatedWeekly template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleDatedWeekly(@NotNull DatedWeekly template, Object... args);

    /**
     * Invoked when the template is a {@link DatedList} template.
     * @param template the DatedList template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleDatedList(@NotNull DatedList template, Object... args);

    /**
     * Invoked when the template is a {@link DatedRange} template.
     * @param template the DatedRange template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleDatedRange(@NotNull DatedRange template, Object... args);

    /**
     * Invoked when the template is a {@link Weekly} template.
     * @param template the Weekly template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleWeekly(@NotNull Weekly template, Object... args);

    /**
     * Invoked when the template is a {@link Wildcard} template.
     * @param template the Wildcard template.
     * @param args optional arguments to the handler.
     * @return data of type T.
     */
    T handleWildcard(@NotNull Wildcard template, Object... args);
}
