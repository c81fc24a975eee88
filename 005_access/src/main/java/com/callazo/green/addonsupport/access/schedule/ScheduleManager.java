package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.UnresolvableException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Defines access to common schedular configuration information including categories,
 * priorities, and values.
 *
 */
public interface ScheduleManager
{
    /**
     * Built in Occupancy category name.
     */
    String OCCUPANCY = "occupancy";

    /**
     * Gets a collection of all the supported schedule categories.
     *
     * @return a collection of all supported schedule categories.
     */
    @NotNull
    Collection<? extends ScheduleCategory> getAllScheduleCategories();

    /**
     * Gets the schedular category given it's unique reference name.
     *
     * @param referenceName the reference name.
     * @return the schedule category.
     */
    @NotNull
    ScheduleCategory getScheduleCategoryByReferenceName(@NotNull String referenceName)
            throws UnresolvableException;


    /**
     * Gets a collection of all the supported boolean schedule categories.
     *
     * @return a collection of all supported boolean schedule categories.
     */
    @NotNull
    Collection<ScheduleCategory<Boolean>> getBooleanScheduleCategories();

    /**
     * Gets the boolean schedular category given it's unique reference name.
     *
     * @param referenceName the reference name.
     * @return a boolean schedule category.
     */
    @NotNull
    ScheduleCategory<Boolean> getBooleanScheduleCategoryByReferenceName(@NotNull String referenceName)
            throws UnresolvableException, ScheduleTypeMismatchException;


    /**
     * Gets a collection of all the supported multistate schedule categories.
     *
     * @return a collection of all supported multistate schedule categories.
     */
    @NotNull
    Collection<ScheduleCategory<Integer>> getMultistateScheduleCategories();

    /**
     * Gets the multistate schedular category given it's unique reference name.
     *
     * @param referenceName the reference name.
     * @return a multistate schedule category.
     */
    @NotNull
    ScheduleCategory<Integer> getMultistateScheduleCategoryByReferenceName(@NotNull String referenceName)
            throws UnresolvableException, ScheduleTypeMismatchException;

    /**
     * Gets the schedule template factory.
     *
     * @return the schedule template factory.
     */
    @NotNull
    ScheduleTemplateFactory getScheduleTemplateFactory();
}
