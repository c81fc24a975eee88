package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.security.AccessController;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * AlarmManager, provides access to the alarm database.
 */
public abstract class AlarmManager {
    /**
     * Obtains the AlarmManager for the given connection.
     * @param connection system connection the manager works on
     * @return an AlarmManager instance
     */
    @NotNull
    public static AlarmManager getAlarmManager(SystemConnection connection){
        // The permission check runs before the bean lookup, so a caller without the alarm manager
        // permission gets a security exception and never obtains a manager.
        AccessController.checkPermission(AddOnAPIPermission.ALARM_MANAGER);
        // The connection is handed to the bean lookup, so each manager is bound to the connection
        // given here.
        return ApplicationContextFactory.getBean(AlarmManager.class, "alarmManager", connection);
    }

    /**
     * Reloads an alarm object.
     *
     * @param alarmObject to reload
     * @return instance of the <code>Alarm</code> object at this point in the system.
     * @throws UnresolvableException if the alarm cannot be resolved
     */
    @NotNull
    public abstract Alarm refresh(@NotNull Alarm alarmObject) throws UnresolvableException;

    /**
     * Retrieves all alarms meeting the filter specification.
     * @param filter specification of which alarms to include
     * @return iterator of matching alarms
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter);

    /**
     * Gets an iterator of the alarms specified by the <code>AlarmFilter</code> in reversed order.
     * @see #getAlarms(AlarmFilter)
     * @param filter specification of which alarms to include
     * @return iterator of alarms
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter);

    /**
     * Retrieves a limited number of alarms from the filtered pool.
     * @see #getAlarms(AlarmFilter)
     * @param filter specification of which alarms to include
     * @param limit upper maximum number of alarms delivered
     * @return iterator of matching alarms
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter, int limit);

    /**
     * Retrieves a limited number of alarms from the filtered pool, in reversed order.
     * @see #getAlarms(AlarmFilter, int)
     * @see #getAlarmsReversed(AlarmFilter)
     * @param filter specification of which alarms to include
     * @param limit upper maximum number of alarms delivered
     * @return iterator of matching alarms
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter, int limit);

    /**
     * Registers a listener to be notified when an alarm matching the filter changes.
     * @see #unregisterListener(AlarmListener)
     * @param filter specification whose alarms you're interested in
     * @param listener instance to be notified
     */
    public abstract void registerListener(@NotNull AlarmFilter filter, @NotNull AlarmListener listener);

    /**
     * Unregisters a listener so that it will stop receiving alarm notifications.
     * @param listener to unregister
     */
    public abstract void unregisterListener(@NotNull AlarmListener listener);

    /**
     * Looks up an alarm from its lookup string.
     *
     * @param lookupString for alarm
     * @return specific alarm
     * @see Alarm#getLookupString()
     * @throws UnresolvableException if the alarm cannot be resolved
     */
    @NotNull
    public abstract Alarm lookup(@NotNull String lookupString) throws UnresolvableException;

    // *** Categories *** //

    /**
     * Provides access to the alarm categories.
     * @return all alarm categories of the system
     */
    @NotNull
    public abstract AlarmCategories categories();

    // *** View *** //

    /**
     * Creates a new alarm view for the specified filter.
     * @param filter creation specification constraints
     * @return new alarm view for filter
     */
    @NotNull
    public abstract AlarmView createView(@NotNull AlarmFilter filter) throws IllegalArgumentException;
}
