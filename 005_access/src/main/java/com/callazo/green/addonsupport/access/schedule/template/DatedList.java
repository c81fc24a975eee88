package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A schedule template with a list of easy-to-manage effective dates.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x10)
public interface DatedList<T> extends ScheduleTemplate<T>
{
	/**
	 * Returns a list of the effective dates for this schedule.
	 *
	 * @return a non-null list of date rules (may be empty)
	 */
	@NotNull
	public List<DateRule> getDateRuleList();

	/**
	 * Clears all of dates from the list of effective dates.
	 *
	 * @throws WritePrivilegeException if the current user does not have
	 *        the appropriate privileges to clear the date rule list
	 */
	public void clearDateRuleList() throws WritePrivilegeException;

	/**
	 * Adds a new date rule to the list of effective dates for this schedule.
	 *
	 * @param rule the new date rule to add
	 *
	 * @throws IllegalArgumentException if the specified date rule is <code>null</code>
	 * @throws WritePrivilegeException if the current user does not have
	 *        the appropriate privileges to add a date rule
	 */
	public void addDateRule(@NotNull DateRule rule) throws WritePrivilegeException;
}
