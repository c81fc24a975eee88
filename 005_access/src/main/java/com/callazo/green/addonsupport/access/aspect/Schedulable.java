package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The Schedulable aspect represents the ability to associate schedules with this Microblock.
 */
public interface Schedulable extends Aspect
{
    /**
     * Get the schedules of this type associated with this microblock.
     *
     * @param scheduleCategory the schedule category desired.
     * @param <T> the schedule type desired
     * @return a list of schedules for this category
     */
    @NotNull
    <T> List<Schedule<T>> getSchedules(@NotNull ScheduleCategory<T> scheduleCategory);

    /**
     * Return the schedule from this object with the given programId. If this
     * object does not contain a schedule with the given programId, an exception is thrown.
     *
     * @param programId the programId of the schedule to lookup.
     * @return the schedule with this programID.
     * @throws UnresolvableException if schedule could not be found
     */
    @NotNull
    Schedule<?> lookupSchedule(String programId) throws UnresolvableException;

    /**
     * Add a schedule related to this microblock
     *
     * @param schedule the schedule template
     * @param <T> schedule type
     * @return the newly added schedule
     * @throws IllegalArgumentException if this schedule cannot be added to this object
     * @throws WritePrivilegeException if the microblock is not being edited
     */
    @NotNull
    <T> Schedule<T> addSchedule(@NotNull ScheduleTemplate<T> schedule) throws IllegalArgumentException, WritePrivilegeException;

    /**
     * Delete this schedule from this object.
     *
     * @param schedule the schedule to delete
     * @throws IllegalArgumentException if this schedule is not associated with this object
     * @throws WritePrivilegeException if the microblock is not being edited
     */
    void deleteSchedule(@NotNull Schedule schedule) throws IllegalArgumentException, WritePrivilegeException;


}
