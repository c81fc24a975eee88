package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;

import org.jetbrains.annotations.NotNull;

/**
 * A schedule template for a schedule with wildcard references for Week-in-month and Day-of-Month.
 * It allows for a user to specify a schedule that is in effect
 * for a certain week of the month, rather than a complete list of dates.
 * For example, this schedule may specify that it is effective on
 * only the second week of every month.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x20)
public interface Wildcard<T> extends Dated<T>
{
	/**
	 * Returns the week rule for this wildcard template.
	 *
	 * @return the week rule of this wildcard template (never <code>null</code>)
	 */
	@NotNull
	public WeekRule getWeekRule();

	/**
	 * Returns the numeric week index that the schedule is operating,
	 * based on the BACnet numbering system for weeks within a month.
	 *
	 * @return the week of month number of this schedule
	 * @throws UnsupportedOperationException if the schedule is not for a certain week of the month
	 */
	public int getWeekNumber() throws UnsupportedOperationException;

	/**
	 * Sets the number of the week that the schedule is operating in the schedule using BACnet numbering.
	 * Week 1 starts on the first day of the month and ends at the 7th day.
	 * Week 2 starts on the 8th day of the month and ends at the 14th day.
	 * Week 3 starts on the 15th day of the month and ends at the 21st day.
	 * Week 4 starts on the 22nd day of the month and ends at the 28th day.
	 * Week 5 continues from the end of the previous week until the end of the month.
	 *
	 * @param week a valid integer index constant from 1 to 5
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 */
	public void setWeekNumber(int week) throws WritePrivilegeException;

	/**
	 * Sets the schedule to be in effect for any week of the month.
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 */
	void setAnyWeek() throws WritePrivilegeException;

	/**
	 * Sets the schedule to be in effect for the last week of the month.
	 *
	 * @throws WritePrivilegeException if the logged-in user does not have write authorization for this schedule
	 */
	void setLastWeek() throws WritePrivilegeException;
}
