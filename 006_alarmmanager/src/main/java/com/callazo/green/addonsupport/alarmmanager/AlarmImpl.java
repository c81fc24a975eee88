package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.OperatorImpl;
import com.callazo.green.addonsupport.access.SystemConnectionImpl;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An alarm over an event record of the event database, as read when the alarm was made; refresh it
 * through the alarm manager to see later changes.
 */
class AlarmImpl implements Alarm {
    private final SystemConnectionImpl connection;
    private final CoreEventRecord record;

    AlarmImpl(SystemConnectionImpl connection, CoreEventRecord record) {
        this.connection = connection;
        this.record = record;
    }

    CoreEventRecord getRecord() {
        return record;
    }

    @NotNull
    public String getLookupString() {
        // The record ID in decimal. For example, ID 4711 gives "4711".
        return Long.toString(record.getRecordID());
    }

    @NotNull
    public Location getLocation() throws MissingLocationException {
        // The session is closed in finally on every path.
        CoreDataSession session = connection.openSession(false);
        try {
            // A record without equipment (a system alarm) is filed under the geographic root.
            if (record.getEquipmentDbid() <= 0)
                return connection.getLocation(session.getExpectedNode("$geo").getDbid());
            // A node that can no longer be found ends in MissingLocationException, for a system
            // alarm as well.
            return connection.getLocation(session.getNode(record.getEquipmentDbid()).getDbid());
        } catch (CoreNotFoundException e) {
            throw new MissingLocationException("The location of alarm " + record.getRecordID() + " is gone", e);
        } finally {
            session.close();
        }
    }

    @NotNull
    public IncidentGroup getIncidentGroup() throws SystemRuntimeException {
        try {
            List<Alarm> alarms = new ArrayList<Alarm>();
            // Read from the event database on each call, unlike this alarm's own record. A
            // database error surfaces as SystemRuntimeException.
            List<CoreEventRecord> records = new ArrayList<CoreEventRecord>(Arrays.asList(CoreDatabaseServer.getEventDB().selectRecordsInIncident(record)));
            // oldest first: the start record leads
            for (int i = records.size() - 1; i >= 0; i--)
                alarms.add(new AlarmImpl(connection, records.get(i)));
            return new IncidentGroupImpl(alarms);
        } catch (DatabaseException e) {
            throw new SystemRuntimeException("Cannot read the incident of alarm " + record.getRecordID(), e);
        }
    }

    @NotNull
    public String getShortText() {
        return record.getShortText();
    }

    @NotNull
    public String getLongText() {
        // A record without long text gives an empty string.
        return record.getLongText() == null ? "" : record.getLongText();
    }

    @NotNull
    public AlarmCategory getCategory() {
        return new ConstantAlarmCategoryImpl(record.getCategory());
    }

    @NotNull
    public AlarmTransitionState getTransitionFromState() {
        return toTransitionState(record.getFromState());
    }

    @NotNull
    public AlarmTransitionState getTransitionToState() {
        return toTransitionState(record.getToState());
    }

    /**
     * The records keep BACnet event states: normal, fault, offnormal, high-limit, low-limit, in
     * the order of AlarmTransitionState; the later BACnet states count as off-normal.
     */
    static AlarmTransitionState toTransitionState(int eventState) {
        AlarmTransitionState[] states = AlarmTransitionState.values();
        // Values out of range, negative or past the last state, map to OFF_NORMAL. With the five
        // states listed, 2 gives states[2] and 7 gives OFF_NORMAL.
        return eventState >= 0 && eventState < states.length ? states[eventState] : AlarmTransitionState.OFF_NORMAL;
    }

    public boolean isStateNormal() {
        // 0 is the normal state, the first value toTransitionState maps to.
        return record.getToState() == 0;
    }

    public boolean isConfiguredAsCritical() {
        return record.getCritical();
    }

    public boolean isConfiguredToBeAcknowledged() {
        return record.getAckRequired();
    }

    public boolean isConfiguredToReturnToNormal() {
        return record.getReturnExpected();
    }

    public boolean isClosed() {
        return record.getClosed();
    }

    public boolean isAcknowledged() {
        // An alarm that required no acknowledgement never counts as acknowledged.
        return record.getAckRequired() && !record.getAckPending();
    }

    public boolean isReturnedToNormal() {
        // as the record counts it: a return time of 0 is none
        return record.getReturnTime() != null && record.getReturnTime().getTime() != 0;
    }

    public boolean isForcedToNormal() {
        // The event manager forces an alarm to normal with a return record that names its
        // operator; that record ends the alarm's incident.
        CoreEventRecord returnRecord = returnRecord();
        // A return record with operator dbid 0 does not count as forced, although operator() maps
        // dbid 0 to the root operator.
        return returnRecord != null && returnRecord.getGenerationOperatorDbid() != 0;
    }

    @NotNull
    public Operator getForcedToNormalOperator() throws IllegalStateException, MissingOperatorException {
        if (!isForcedToNormal())
            throw new IllegalStateException("Alarm " + record.getRecordID() + " was not forced to normal");
        // returnRecord() runs a second time here and can read the database again.
        return operator(returnRecord().getGenerationOperatorDbid());
    }

    /**
     * The record that returned this alarm's incident to normal, or null while it has not returned.
     */
    private CoreEventRecord returnRecord() {
        // A record that itself goes to normal is its own return record.
        if (record.getToState() == 0)
            return record;
        // Without a return time, or with an end record ID of 0, there is no return record to look
        // up.
        if (!isReturnedToNormal() || record.getIncidentEndRecordID() == 0)
            return null;
        try {
            CoreEventRecord end = CoreEventRecordManager.selectRecord(record.getIncidentEndRecordID());
            // An incident end that is not in the normal state does not count as a return.
            return end.getToState() == 0 ? end : null;
        } catch (CoreEventRecordException e) {
            // Unchecked, so isForcedToNormal and getForcedToNormalOperator can fail with it.
            throw new SystemRuntimeException("Cannot read the return of alarm " + record.getRecordID(), e);
        }
    }

    @NotNull
    public Date getGenerationTime() {
        return record.getGenerationTime();
    }

    @NotNull
    public Date getReceiptTime() {
        // Falls back to the generation time when no receipt time is recorded.
        return record.getReceiptTime() == null ? record.getGenerationTime() : record.getReceiptTime();
    }

    @NotNull
    public Date getReturnToNormalTime() throws IllegalStateException {
        if (!isReturnedToNormal())
            throw new IllegalStateException("Alarm " + record.getRecordID() + " has not returned to normal");
        // The guard is the isReturnedToNormal test, so the date returned here is neither null nor
        // time 0.
        return record.getReturnTime();
    }

    @NotNull
    public Date getAcknowledgeTime() throws IllegalStateException {
        if (!isAcknowledged())
            throw new IllegalStateException("Alarm " + record.getRecordID() + " is not acknowledged");
        return record.getAckTime();
    }

    @NotNull
    public Operator getAcknowledgingOperator() throws IllegalStateException, MissingOperatorException {
        if (!isAcknowledged())
            throw new IllegalStateException("Alarm " + record.getRecordID() + " is not acknowledged");
        return operator(record.getAckOperatorDbid());
    }

    private Operator operator(long dbid) throws MissingOperatorException {
        // the system operator has no node
        if (dbid == 0)
            return new OperatorImpl(com.callazo.green.core.data.Operator.getRootOperator());
        CoreDataSession session = connection.openSession(false);
        try {
            return new OperatorImpl(com.callazo.green.core.data.Operator.constructOperatorObject(session.getNode(dbid)));
        } catch (CoreNotFoundException e) {
            throw new MissingOperatorException("The operator of alarm " + record.getRecordID() + " is gone", e);
        } finally {
            session.close();
        }
    }

    public boolean canAcknowledge() {
        // Possible exactly while an acknowledgement is pending.
        return record.getAckPending();
    }

    public boolean canForceToNormal() {
        // Needs both a state other than normal and a pending return.
        return !isStateNormal() && record.getReturnPending();
    }

    public boolean canDelete() {
        // Always true: unlike the other actions, delete has no state precondition here.
        return true;
    }

    public void doAcknowledge() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException {
        if (!canAcknowledge())
            throw new UnsupportedOperationException("Alarm " + record.getRecordID() + " waits for no acknowledgement");
        requestAction(EventServiceRequest.TYPE_EVENT_ACKNOWLEDGE, "acknowledge");
    }

    public void doForceToNormal() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException {
        if (!canForceToNormal())
            throw new UnsupportedOperationException("Alarm " + record.getRecordID() + " waits for no return to normal");
        requestAction(EventServiceRequest.TYPE_EVENT_FORCENORMAL, "force to normal");
    }

    public void doDelete() throws WritePrivilegeException, AlarmActionTimeoutException, SystemRuntimeException,
            UnsupportedOperationException {
        // No canDelete check, since canDelete is always true.
        requestAction(EventServiceRequest.TYPE_EVENT_DELETE, "delete");
    }

    /**
     * Has the event manager service act on this alarm for the connection's operator, as the
     * server's own alarm pages do (field acknowledgement, audit log entry), and waits for it.
     */
    private void requestAction(int action, String what) throws AlarmActionTimeoutException, SystemRuntimeException {
        // Looked up on every call; null means the service is not running.
        CJService eventManager = Core.findService("EventManager");
        if (eventManager == null)
            throw new SystemRuntimeException("Cannot " + what + " alarm " + record.getRecordID() + ": the event manager is not running");
        EventRequestContainer container = new EventRequestContainer();
        container.setRecordID(record.getRecordID());
        container.setOperator(connection.getUserSession().getOperator());
        try {
            // Blocks until the event manager answers or the alarmmanager.action.timeout property
            // runs out, 30000 by default. The record held here stays as it was read.
            eventManager.doSyncServiceRequest(new EventServiceRequest(action, CJServiceRequest.PRIORITY_HIGH, container, null),
                    new CJNamedIntValue("alarmmanager.action.timeout", Core.getIntProperty("alarmmanager.action.timeout", 30000)));
        } catch (CJSyncTimeoutException e) {
            throw new AlarmActionTimeoutException("The event manager did not " + what + " alarm " + record.getRecordID() + " in time", e);
        } catch (CJException e) {
            throw new SystemRuntimeException("Cannot " + what + " alarm " + record.getRecordID(), e);
        }
    }

    public int compareTo(Alarm o) {
        // Casts to AlarmImpl, so comparing with another Alarm implementation throws
        // ClassCastException.
        return Long.compare(record.getRecordID(), ((AlarmImpl) o).record.getRecordID());
    }

    public boolean equals(Object o) {
        // Identity is the record ID alone. Two AlarmImpl read at different times for the same
        // record are equal.
        return o instanceof AlarmImpl && ((AlarmImpl) o).record.getRecordID() == record.getRecordID();
    }

    public int hashCode() {
        return Long.valueOf(record.getRecordID()).hashCode();
    }

    public String toString() {
        return "Alarm[" + record.getRecordID() + " " + record.getShortText() + "]";
    }
}
