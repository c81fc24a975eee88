package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to schedule precedence.
 *
 */
public interface SchedulePrecedence
{
    /**
     * Gives this schedule the highest precedence.
     */
    void highest()
            throws WritePrivilegeException;

    /**
     * Gives this schedule the lowest precedence.
     */
    void lowest()
        throws WritePrivilegeException;

    /**
     * Gives this schedule a higher precedence than the specified schedule.
     *
     * @param other the other schedule.
     * @throws IllegalArgumentException thrown if the other schedule's priority is not the same as this schedule
     * or if the other schedule matches this schedule.
     */
    void higher(@NotNull Schedule other)
        throws IllegalArgumentException, WritePrivilegeException;

    /**
     * Gives this schedule a lower precedence than the specified schedule.
     * @param other the other schedule.
     * @throws IllegalArgumentException thrown if the other schedule's priority is not the same as this schedule
     * or if the other schedule matches this schedule.
     */
    void lower(@NotNull Schedule other)
        throws IllegalArgumentException, WritePrivilegeException;
}
