package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a way to add a value to a newly created (sub-)period within a schedule.
 *
 * @param <T> the type of schedule represented by this object
 */
public interface PeriodValue<T>
{
	/**
	 * Adds the specified value to the sub-period or exception being edited and returns
	 * the completed item in the schedule.
	 *
	 * @param value the value to use for the period or exception
	 *
	 * @return the period or exception object to complete this period or exception definition
	 *
	 * @throws IllegalArgumentException if the specified value does not match the type template of this schedule
	 *
	 * @see #useValue(ScheduleValue)
	 */
	@NotNull
	public SchedulePeriod<T> useValue(@NotNull T value) throws IllegalArgumentException;

	/**
	 * Adds the specified value to the sub-period or exception being edited and returns
	 * the completed item in the schedule.
	 *
	 * @param value the value to use for the period or exception
	 *
	 * @return the period or exception object to complete this period or exception definition
	 *
	 * @throws IllegalArgumentException if the specified value does not match the type template of this schedule
	 *
	 * @see #useValue(Object)
	 */
	@NotNull
	public SchedulePeriod<T> useValue(@NotNull ScheduleValue<T> value) throws IllegalArgumentException;
}
