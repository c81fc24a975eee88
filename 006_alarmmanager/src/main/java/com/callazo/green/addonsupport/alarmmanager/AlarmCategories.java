package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to all alarm categories.
 */
public interface AlarmCategories {

    /**
     * Constant alarm category with reference name <code>system_info</code>.
     */
    @NotNull AlarmCategory SYSTEM_INFO = new ConstantAlarmCategoryImpl("system_info");

    /**
     * Constant alarm category with reference name <code>system_error</code>.
     */
    @NotNull AlarmCategory SYSTEM_ERROR = new ConstantAlarmCategoryImpl("system_error");

    /**
     * Constant alarm category with reference name <code>system_critical_error</code>.
     */
    @NotNull AlarmCategory SYSTEM_CRITICAL_ERROR = new ConstantAlarmCategoryImpl("system_critical_error");

    /**
     * Constant alarm category with reference name <code>unknown</code>.
     */
    @NotNull AlarmCategory UNKNOWN = new ConstantAlarmCategoryImpl("unknown");

    /**
     * Constant alarm category with reference name <code>module_alarm</code>.
     */
    @NotNull AlarmCategory MODULE_ALARM = new ConstantAlarmCategoryImpl("module_alarm");

    /**
     * The system categories: info, error and critical error.
     */
    @NotNull AlarmCategory[] SYSTEM = new AlarmCategory[]{SYSTEM_INFO, SYSTEM_ERROR, SYSTEM_CRITICAL_ERROR};

    /**
     * Obtains all alarm categories configured on the system.
     * @return collection of <code>AlarmCategory</code> objects.
     */
    @NotNull Collection<AlarmCategory> getAll();

    /**
     * Obtains the alarm categories viewable at the specified location.
     * @param location to view category names.
     * @return collection of <code>AlarmCategory</code> objects
     */
    @NotNull
    Collection<AlarmCategory> getViewable(@NotNull Location location);

    /**
     * Obtain alarm category by reference name.
     * @param referenceName to obtain <code>AlarmCategory</code> for.
     * @return <code>AlarmCategory</code> object resolving from reference name
     * @throws UnknownAlarmCategoryException if resolving from name is impossible.
     */
    @NotNull
    AlarmCategory get(@NotNull String referenceName) throws UnknownAlarmCategoryException;

    /**
     * Obtain alarm categories by reference name.
     * @param referenceNames to obtain <code>AlarmCategory</code> objects for
     * @return array of <code>AlarmCategory</code> objects
     */
    @NotNull
    AlarmCategory[] getAvailable(@NotNull String... referenceNames);
}
