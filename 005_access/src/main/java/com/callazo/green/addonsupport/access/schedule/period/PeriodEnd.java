package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a way to create a period value using a specific ending time.
 *
 * @param <T> the type of schedule represented by this object
 */
public interface PeriodEnd<T>
{
	/**
	 * Sets the specified time as the new end time for the period being edited.
	 *
	 * @param time the time to use
	 *
	 * @return the period value definition object used to complete this period definition
	 *
	 * @throws IllegalArgumentException if the specified time is the start-of-day 00:00, since that value is reserved for the start of a period
	 */
	@NotNull
	public PeriodValue<T> to(@NotNull SimpleTime time) throws IllegalArgumentException;

	/**
	 * Creates a new simple time with the specified components and sets this as the new end for the period being edited.
	 *
	 * @param hour the hour of the new end time, on the 24-hour clock, from 0 to 23
	 * @param minute the minute of the new end time
	 *
	 * @return the period value definition object used to complete this period definition
	 *
	 * @throws IllegalArgumentException if the time components are out of range,
	 *                                  or their combination results in a time value to represent the start-of-day (00:00)
	 */
	@NotNull
	public PeriodValue<T> to(int hour, int minute) throws IllegalArgumentException;

	/**
	 * Creates a new simple time with only an hour component and sets this as the new end for the period being edited.
	 * The minute component will be filled in with a default value of 0.
	 *
	 * @param hour the hour of the new end time, on the 24-hour clock
	 *
	 * @return the period value definition object used to complete this period definition
	 *
	 * @throws IllegalArgumentException if the time components are out of range,
	 *                                  or their combination results in a time value to represent the start-of-day (00:00)
	 */
	@NotNull
	public PeriodValue<T> to(int hour) throws IllegalArgumentException;

	/**
	 * Sets the end-of-day (23:59) as the end time for the period being edited.
	 *
	 * @return the period value definition object used to complete this period definition
	 */
	@NotNull
	public PeriodValue<T> toEndOfDay();
}
