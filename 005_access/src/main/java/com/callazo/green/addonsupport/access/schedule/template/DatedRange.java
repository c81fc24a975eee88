package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;

import org.jetbrains.annotations.NotNull;

/**
 * A schedule template with a start date and an end date.
 * Note that while a schedule may have a start/expiration date,
 * the actual duration of execution may be based on days of the week
 * or specific dates.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x4)
public interface DatedRange<T> extends ScheduleTemplate<T>
{
	/**
	 * Returns the start date of the schedule, or {@link SimpleDate#UNKNOWN} if no start date is specified.
	 *
	 * @return the start date of the schedule, if present
	 */
	@NotNull
	SimpleDate getStartDate();

	/**
	 * Returns the end date of the schedule, or {@link SimpleDate#UNKNOWN} if no end date is specified.
	 *
	 * @return the end date of the schedule, if present
	 */
	@NotNull
	SimpleDate getEndDate();

	/**
	 * Sets the start date of the schedule.
	 *
	 * @param date the starting date of the schedule, or {@link SimpleDate#UNKNOWN} to clear the start date
	 *
	 * @throws WritePrivilegeException if the current user does not have write authorization for the schedule
	 */
	void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException;

	/**
	 * Sets the end date of the schedule.
	 *
	 * @param date the end date of the schedule, or {@link SimpleDate#UNKNOWN} to clear the end date
	 *
	 * @throws WritePrivilegeException if the current user does not have write authorization for the schedule
	 */
	void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException;
}
