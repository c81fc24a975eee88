package com.callazo.green.addonsupport.alarmmanager;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The alarms of one incident, oldest first, as read from the event database.
 */
class IncidentGroupImpl implements IncidentGroup {
    /**
     * Kept as given, not copied. The methods below assume at least one alarm; on an empty list,
     * get(0) throws IndexOutOfBoundsException.
     */
    private final List<Alarm> alarms;

    IncidentGroupImpl(List<Alarm> alarms) {
        this.alarms = alarms;
    }

    @NotNull
    public List<Alarm> getAlarms() {
        return alarms;
    }

    @NotNull
    public Alarm getStartAlarm() {
        return alarms.get(0);
    }

    @NotNull
    public List<Alarm> getSubsequentAlarms() {
        // A view backed by the same list, not a copy.
        return alarms.subList(1, alarms.size());
    }

    @NotNull
    public Alarm getReturnToNormalAlarm() throws IllegalStateException {
        // The last alarm counts as the return to normal only once it is in the normal state.
        Alarm last = alarms.get(alarms.size() - 1);
        if (!last.isStateNormal())
            throw new IllegalStateException("The incident has not returned to normal");
        return last;
    }

    public boolean isConfiguredToReturnToNormal() {
        return getStartAlarm().isConfiguredToReturnToNormal();
    }

    public boolean isReturnedToNormal() {
        return alarms.get(alarms.size() - 1).isStateNormal();
    }

    public boolean isClosed() {
        // The start alarm must be an AlarmImpl, since the incident state is read from its event
        // record.
        return ((AlarmImpl) getStartAlarm()).getRecord().getIncidentClosed();
    }

    @NotNull
    public Date getClosedTime() throws IllegalStateException {
        if (!isClosed())
            throw new IllegalStateException("The incident is not closed");
        return ((AlarmImpl) getStartAlarm()).getRecord().getIncidentClosedTime();
    }

    public boolean canClose() {
        // Always false, matching doClose, which always throws.
        return false;
    }

    public void doClose() throws AlarmActionTimeoutException, UnsupportedOperationException {
        // the event records close their incident themselves once every record is closed
        throw new UnsupportedOperationException("An incident closes when its alarms are closed");
    }
}
