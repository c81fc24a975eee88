package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;

import org.jetbrains.annotations.NotNull;

/**
 * A schedule template for a schedule with a specific effective date rule.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x2)
public interface Dated<T> extends ScheduleTemplate<T>
{
	/**
	 * Returns the date rule that indicates when this schedule is effective.
	 *
	 * @return a non-<code>null</code> date rule instance for this schedule
	 */
	@NotNull
	DateRule getDateRule();

	/**
	 * Sets the date rule where this schedule should be effective.
	 *
	 * @param rule the date rule that indicates when this schedule is effective
	 *
	 * @throws IllegalArgumentException if the specified date rule is <code>null</code>
	 * @throws WritePrivilegeException if the current user does not have write authorization for the schedule
	 */
	void setDateRule(@NotNull DateRule rule) throws WritePrivilegeException;
}
