package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * A schedule template for a schedule that runs on specific days of the week.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x1)
public interface Weekly<T> extends ScheduleTemplate<T>
{
	/**
	 * Sets the days of the week that the schedule should run.
	 * Each number should be from 0 (Sunday) to 6 (Saturday), using the enumeration order of {@link DayOfWeek}.
	 * This method replaces any days previously set with the specified days.
	 *
	 * @param days a list of days of the week, indicated as the zero-based index from 0 to 6 of a day Sunday to Saturday
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 * @throws IllegalArgumentException if any of the specified numbers are not valid integers for the {@link DayOfWeek} enumeration
	 */
	void setDaysOfWeek(int ... days) throws IllegalArgumentException, WritePrivilegeException;

	/**
	 * Sets the days of the week that the schedule should run.
	 * This method replaces any days previously set with the specified days.
	 *
	 * @param days a list of days of the week, indicated by a day of the week enumeration value
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 */
	void setDaysOfWeek(@NotNull DayOfWeek ... days) throws WritePrivilegeException;

	/**
	 * Sets the days of the week that the schedule should run.
	 * This method replaces any days previously set with the specified days.
	 *
	 * @param days a list of days of the week, indicated by a day of the week enumeration value
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 */
	void setDaysOfWeek(@NotNull Collection<DayOfWeek> days) throws WritePrivilegeException;

	/**
	 * Returns the days of the week that the schedule is operating.
	 *
	 * @return an enumeration set of the days of the week that the schedule is operating
	 */
	@NotNull
	public EnumSet<DayOfWeek> getDaysOfWeek();
}
