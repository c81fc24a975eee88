package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnectionImpl;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventRangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The "alarmManager" bean: the alarms of the event database for one connection. The location and
 * the included categories go into the database query; the other criteria of a filter are checked
 * on each record read.
 */
class AlarmManagerImpl extends AlarmManager {
    private final SystemConnectionImpl connection;
    /**
     * Keyed by the caller's listener, so registering the same listener twice leaves one range
     * listener, the later one.
     */
    private final Map<AlarmListener, EventRangeListener> listeners = new ConcurrentHashMap<AlarmListener, EventRangeListener>();

    AlarmManagerImpl(SystemConnectionImpl connection) {
        this.connection = connection;
    }

    @NotNull
    public Alarm refresh(@NotNull Alarm alarmObject) throws UnresolvableException {
        return lookup(alarmObject.getLookupString());
    }

    @NotNull
    public Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter) {
        return select(filter, -1, true).iterator();
    }

    @NotNull
    public Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter) {
        return select(filter, -1, false).iterator();
    }

    @NotNull
    public Iterator<Alarm> getAlarms(@NotNull AlarmFilter filter, int limit) {
        return select(filter, limit, true).iterator();
    }

    @NotNull
    public Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter filter, int limit) {
        return select(filter, limit, false).iterator();
    }

    /**
     * The alarms matching the filter, oldest first or newest first, at most limit of them (all for
     * a negative limit).
     */
    List<Alarm> select(final AlarmFilter filter, final int limit, boolean oldestFirst) {
        final List<Alarm> alarms = new ArrayList<Alarm>();
        // Needed because the processor below only stops after adding a record; without this, a
        // limit of 0 would return one alarm.
        if (limit == 0)
            return alarms;
        try {
            CoreDatabaseServer.getEventDB().processEventRecords(toEventFilter(filter, oldestFirst), new EventDB.EventRecordProcessor() {
                public boolean process(CoreEventRecord record) {
                    if (matches(filter, record))
                        alarms.add(new AlarmImpl(connection, record));
                    // Returning false stops the database scan. A negative limit never stops it.
                    // With a limit of 2 the scan ends right after the second match, and records
                    // that fail the match don't count.
                    return limit < 0 || alarms.size() < limit;
                }
            });
        } catch (Exception e) {
            // Any failure during the scan becomes a SystemRuntimeException, including one thrown
            // by matches, such as a non-numeric lookup string.
            throw new SystemRuntimeException("Cannot read the alarms", e);
        }
        return alarms;
    }

    private EventFilter toEventFilter(AlarmFilter filter, boolean oldestFirst) {
        EventFilter eventFilter = new EventFilter();
        if (filter.getLocation() != null) {
            // A session is opened only to compare the location with the "$geo" root node; the
            // finally block closes it even if the lookup throws.
            long dbid = connection.getDbid(filter.getLocation());
            CoreDataSession session = connection.openSession(false);
            try {
                eventFilter.setIsOnGeoRoot(dbid == session.getExpectedNode("$geo").getDbid());
            } finally {
                session.close();
            }
            eventFilter.setLocationDbid((int) dbid);
        } else {
            // With no location, the query covers the whole tree from the root.
            eventFilter.setIsOnGeoRoot(true);
        }
        List<String> alarmTypes = new ArrayList<String>();
        for (AlarmCategory category : filter.getIncludedCategories())
            alarmTypes.add(category.getReferenceName());
        eventFilter.setAlarmTypes(alarmTypes);
        eventFilter.setDirectionTimeIncreasing(oldestFirst);
        return eventFilter;
    }

    /**
     * The criteria of the filter that the database query leaves out.
     */
    static boolean matches(AlarmFilter filter, CoreEventRecord record) {
        for (AlarmCategory category : filter.getExcludedCategories())
            if (category.getReferenceName().equals(record.getCategory()))
                return false;
        Date generated = record.getGenerationTime();
        // Exclusive bounds are strict. With a from date of 10:00, a record generated at exactly
        // 10:00 is dropped when exclusive and kept when inclusive. The same clusivity also applies
        // to the from alarm.
        if (filter.getFromDate() != null && !after(generated.getTime(), filter.getFromDate().getTime(), filter.getFromClusivity()))
            return false;
        if (filter.getToDate() != null && !after(filter.getToDate().getTime(), generated.getTime(), filter.getToClusivity()))
            return false;
        long id = record.getRecordID();
        // An alarm's lookup string is its record ID in decimal (see lookup), so alarm bounds
        // compare record IDs.
        if (filter.getFromAlarm() != null && !after(id, Long.parseLong(filter.getFromAlarm().getLookupString()), filter.getFromClusivity()))
            return false;
        if (filter.getToAlarm() != null && !after(Long.parseLong(filter.getToAlarm().getLookupString()), id, filter.getToClusivity()))
            return false;
        if (filter.getActiveAt() != null) {
            // active: generated by then and not closed before then
            Date closed = record.getClosedTime();
            // A record generated after the instant is dropped, and so is one closed at or before
            // it. A record still open (closed time null) passes if it was generated by then.
            if (generated.after(filter.getActiveAt()) || (closed != null && !closed.after(filter.getActiveAt())))
                return false;
        }
        // An empty set of states means any state passes.
        if (!filter.getFromTransitionStates().isEmpty()
                && !filter.getFromTransitionStates().contains(AlarmImpl.toTransitionState(record.getFromState())))
            return false;
        if (!filter.getToTransitionStates().isEmpty()
                && !filter.getToTransitionStates().contains(AlarmImpl.toTransitionState(record.getToState())))
            return false;
        // The pending and closed flags only filter when set; false means "don't care", not "must
        // be false".
        if (filter.getAcknowledgePending() && !record.getAckPending())
            return false;
        if (filter.getReturnToNormalPending() && !record.getReturnPending())
            return false;
        if (filter.getClosed() && !record.getClosed())
            return false;
        // A null critical flag accepts both critical and non-critical records.
        return filter.getIsCritical() == null || filter.getIsCritical().booleanValue() == record.getCritical();
    }

    /**
     * The criteria the database query checks (location and included categories), for the records
     * that reach a listener without a query.
     */
    private boolean inQuery(AlarmFilter filter, CoreEventRecord record) {
        // Any one included category is enough. An empty set leaves categories unchecked.
        if (!filter.getIncludedCategories().isEmpty()) {
            boolean included = false;
            for (AlarmCategory category : filter.getIncludedCategories())
                included |= category.getReferenceName().equals(record.getCategory());
            if (!included)
                return false;
        }
        if (filter.getLocation() == null)
            return true;
        // the record's levels are the dbids from the tree's root down to its location
        long dbid = connection.getDbid(filter.getLocation());
        // The match includes the location itself and every location below it.
        for (long level : record.getLevels())
            if (level == dbid)
                return true;
        return false;
    }

    /**
     * True when value is past limit: strictly for Exclusive, or equal allowed otherwise.
     */
    private static boolean after(long value, long limit, AlarmFilterFactory.Clusive clusivity) {
        return clusivity == AlarmFilterFactory.Clusive.Exclusive ? value > limit : value >= limit;
    }

    public void registerListener(@NotNull final AlarmFilter filter, @NotNull final AlarmListener listener) {
        EventRangeListener rangeListener = new EventRangeListener() {
            public void changedRecords(List changedRecords) {
                for (Object changed : changedRecords) {
                    EventChangeNotification notification = (EventChangeNotification) changed;
                    AlarmListener.Reason reason = toReason(notification.type);
                    if (reason == null)
                        continue;
                    // CLEAR reaches the listener without any filter check. Every other reason must
                    // pass both the query criteria and matches.
                    if (reason != AlarmListener.Reason.CLEAR
                            && (!inQuery(filter, notification.record) || !matches(filter, notification.record)))
                        continue;
                    Alarm alarm = new AlarmImpl(connection, notification.record);
                    listener.handleAlarm(alarm, reason);
                    // When an acknowledgement or return to normal leaves the record closed, the
                    // listener also gets CLOSED, after the first reason and with the same Alarm.
                    if ((reason == AlarmListener.Reason.ACKNOWLEDGED || reason == AlarmListener.Reason.TO_NORMAL)
                            && notification.record.getClosed())
                        listener.handleAlarm(alarm, AlarmListener.Reason.CLOSED);
                }
            }
        };
        // The map is updated first so that a repeated registration replaces the old range listener
        // rather than adding a second one.
        EventRangeListener old = listeners.put(listener, rangeListener);
        if (old != null)
            CoreEventRecordManager.unregisterRangeListener(old);
        CoreEventRecordManager.registerRangeListener(rangeListener);
    }

    /**
     * The reason for a change the event records report; null for the "before" half of a change.
     */
    static AlarmListener.Reason toReason(int notificationType) {
        // Types not listed map to null, and the range listener skips those notifications.
        switch (notificationType) {
            case EventChangeNotification.ADD:
                return AlarmListener.Reason.ADDED;
            case EventChangeNotification.DELETE:
                return AlarmListener.Reason.DELETED;
            case EventChangeNotification.ADD_ACK:
            case EventChangeNotification.FIELD_ACK:
                return AlarmListener.Reason.ACKNOWLEDGED;
            case EventChangeNotification.CLEAR:
                return AlarmListener.Reason.CLEAR;
            case EventChangeNotification.ADD_TO_NORMAL:
                return AlarmListener.Reason.TO_NORMAL;
            default:
                return null;
        }
    }

    public void unregisterListener(@NotNull AlarmListener listener) {
        EventRangeListener rangeListener = listeners.remove(listener);
        if (rangeListener != null)
            CoreEventRecordManager.unregisterRangeListener(rangeListener);
    }

    @NotNull
    public Alarm lookup(@NotNull String lookupString) throws UnresolvableException {
        try {
            // The lookup string must be a decimal record ID. Text that does not parse and a
            // missing record both become UnresolvableException.
            return new AlarmImpl(connection, CoreEventRecordManager.selectRecord(Long.parseLong(lookupString)));
        } catch (NumberFormatException e) {
            throw new UnresolvableException("Not an alarm's lookup string: " + lookupString, e);
        } catch (CoreEventRecordException e) {
            throw new UnresolvableException("No alarm " + lookupString, e);
        }
    }

    @NotNull
    public AlarmCategories categories() {
        return new AlarmCategoriesImpl(connection);
    }

    @NotNull
    public AlarmView createView(@NotNull AlarmFilter filter) throws IllegalArgumentException {
        return new AlarmViewImpl(this, filter);
    }
}
