package com.callazo.green.addonsupport.access.schedule.template;

/**
 * A schedule template for a schedule that runs weekly within a start and end date.
 *
 * @param <T> the type of the schedule represented by this template
 */
@TemplateBit(0x400)
public interface DatedWeekly<T> extends DatedRange<T>, Weekly<T>
{
}
