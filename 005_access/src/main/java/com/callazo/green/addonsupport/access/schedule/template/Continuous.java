package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A schedule template for a continuous schedule, with start and end dates.
 *
 * @param <T> the type of schedule represented by this template
 */
@TemplateBit(0x200)
public interface Continuous<T> extends DatedRange<T>
{
	/**
	 * Returns the daily start time of the schedule.
	 * On the first day of the schedule, only times that are equal to
	 * or later than this time will be applied.
	 *
	 * @return the daily start time of the schedule, or 00:00 by default
	 */
	@NotNull
	public SimpleTime getStartTime();

	/**
	 * Returns the start date of the schedule, if any.
	 * Prior to this date the schedule is not effective.
	 *
	 * @return the start date of the schedule, or {@link SimpleDate#UNKNOWN} if not specified
	 */
	@Override
	@NotNull
	public SimpleDate getStartDate();

	/**
	 * Returns the daily end time of the schedule.
	 * On the last day of the schedule, only times that are equal to or earlier than this time will be applied.
	 *
	 * @return the daily end time of the schedule, or 24:00 by default
	 */
	@NotNull
	public SimpleTime getEndTime();

	/**
	 * Returns the end date of the schedule.
	 * After this date, the schedule is no longer effective.
	 *
	 * @return the end date of the schedule, or {@link SimpleDate#UNKNOWN} if not specified
	 */
	@Override
	@NotNull
	public SimpleDate getEndDate();

	/**
	 * Sets the daily start time of the schedule.
	 * On the first day of the schedule, only times that are equal to
	 * or later than this time will be applied.
	 *
	 * @param time the daily start time of the schedule
	 *
	 * @throws WritePrivilegeException if the current user does not have authorization to modify this schedule
	 */
	public void setStartTime(@NotNull SimpleTime time) throws WritePrivilegeException;

	/**
	 * Sets the start date of the schedule.
	 * Prior to this date the schedule is not effective.
	 *
	 * @param date the start date of the schedule, or {@link SimpleDate#UNKNOWN} to clear the start date
	 *
	 * @throws WritePrivilegeException if the current user does not have authorization to modify this schedule
	 */
	@Override
	public void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException;

	/**
	 * Sets the daily end time of the schedule.
	 * On the last day of the schedule, only times that are equal to or earlier than this time will be applied.
	 *
	 * @param time the daily end time of the schedule
	 *
	 * @throws WritePrivilegeException if the current user does not have authorization to modify this schedule
	 */
	public void setEndTime(@NotNull SimpleTime time) throws WritePrivilegeException;

	/**
	 * Sets the end date of the schedule.
	 * After this date, the schedule is no longer effective.
	 *
	 * @param date the end date of the schedule, or {@link SimpleDate#UNKNOWN} to clear the end date
	 *
	 * @throws WritePrivilegeException if the current user does not have authorization to modify this schedule
	 */
	@Override
	public void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException;

	/**
	 * Returns the non-null delegate of the schedule template's value, or if one is not present
	 * a default delegate converted from the value property stored in the container.
	 *
	 * @return the delegate value of the schedule template (non-null)
	 */
	@NotNull
	public ScheduleValue<T> getValue();

	/**
	 * Gets the raw data value of the delegate.
	 * If the delegate is a proxy and cannot be converted, this method will return <code>null</code>.
	 *
	 * @return the raw data value or <code>null</code> if the delegate is not standard
	 */
	@Nullable
	public T getRawValue();

	/**
	 * Attempts to set the raw value of the schedule in the schedule data container.
	 * The value is converted to a java Object type required by the container, according to
	 * the declaration of this object's template.  If the value type is not acceptable,
	 * an exception will occur.
	 * <p>
	 * The delegate values will be cleared in the data container.  Any changes will not be reflected in
	 * the delegate instance retrieved through {@link #getValue()}.
	 *
	 * @param value the new value to set into the schedule container property
	 *
	 * @throws IllegalArgumentException if the specified value is inconsistent with the required schedule value type
	 * @throws WritePrivilegeException  if the user does not have write-attribute permission for the schedule
	 */
	public void setValue(@NotNull T value) throws IllegalArgumentException, WritePrivilegeException;

	/**
	 * Attempts to set the delegate value of the schedule in the schedule data container.
	 * If the delegate is a proxy and cannot be converted, or if the specified value is
	 * unsupported by the current container type, an {@link IllegalArgumentException} will be thrown.
	 *
	 * @param value the new value to set into the schedule container property
	 *
	 * @throws IllegalArgumentException if the specified value is inconsistent with the required schedule value type
	 * @throws WritePrivilegeException  if the user does not have write-attribute permission for the schedule
	 */
	public void setValue(@NotNull ScheduleValue<T> value) throws IllegalArgumentException, WritePrivilegeException;
}
