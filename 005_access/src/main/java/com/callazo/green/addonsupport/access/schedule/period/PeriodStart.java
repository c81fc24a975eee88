package com.callazo.green.addonsupport.access.schedule.period;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import org.jetbrains.annotations.NotNull;

/**
 * Defines an interface to create a period in a schedule using a specified starting time.
 *
 * @param <T> the type of schedule represented by this object
 */
public interface PeriodStart<T>
{
	/**
	 * Creates a period in a schedule starting from the specified time.
	 * Note that simple times of 00:00 and 24:00 (start-of-day and end-of-day) are reserved
	 * for the start or end of period execution, and cannot be used explicitly by this method.
	 *
	 * @param time the time to use to define the start of the sub-period
	 *
	 * @return an object that facilitates building a period definition by specifying a stop time
	 */
	@NotNull
	public PeriodEnd<T> from(@NotNull SimpleTime time);

	/**
	 * Creates a period in a schedule starting from the specified time, with hours and minutes specified separately.
	 * Note that time values of 00:00 and 24:00 (start-of-day and end-of-day) are reserved
	 * for the start or end of period execution, and cannot be used explicitly by this method.
	 *
	 * @param hour the hour of the time to use to define the start of the sub-period, on a 24-hour clock, from 0 to 23
	 * @param minute the minute of the time
	 *
	 * @return an object that facilitates building a period definition by specifying a stop time
	 *
	 * @throws IllegalArgumentException if the combination of hour and minute results in a reserved time value
	 */
	@NotNull
	public PeriodEnd<T> from(int hour, int minute) throws IllegalArgumentException;

	/**
	 * Creates a period in a schedule starting from the specified time, with hours only.
	 * The start minute component will be created with a default value of 0.
	 * Note that time values of 00:00 and 24:00 (start-of-day and end-of-day) are reserved
	 * for the start or end of period execution, and cannot be used explicitly by this method.
	 *
	 * @param hour the time to use to define the start of the sub-period, on a 24-hour clock, from 0 to 23
	 *
	 * @return an object that facilitates building a period definition by specifying a stop time
	 *
	 * @throws IllegalArgumentException if the combination of hour and minute results in a reserved time value
	 */
	@NotNull
	public PeriodEnd<T> from(int hour) throws IllegalArgumentException;

	/**
	 * Creates a start-of-day period in the schedule.
	 *
	 * @return the period definition object used to build the period
	 */
	@NotNull
	public PeriodEnd<T> fromStartOfDay();
}
