/*
 * Adds intrinsic alarm reporting to a monitored BACnet object. It encodes and decodes the
 * alarm-related properties, listens for changes of the object's present-value, and evaluates those
 * changes after the configured time delay against event parameters that the subclass builds.
 * start(server) must run before reinit does anything: reinit looks up the notification-class
 * object by number and registers this helper as a change listener. Each change cancels any pending
 * evaluation and schedules a new one, so only the latest value is evaluated. On a state transition
 * the timer stamps the time, sets the in-alarm flag and, if that transition is enabled, sends an
 * event notification.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetNotificationParameters;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.comm.objects.structures.NotifyTypeValues;
import com.callazo.green.common.TimedEvent;

import java.util.Date;

public abstract class AlarmHelper implements IObjectChangeListener {

    /**
     * Four status flags. Index 0 is set by the timer from the new event state, and indexes 2 and 3
     * are copied from the monitored object in onChange. The timer receives this same array, so its
     * writes land here.
     */
    private boolean[] status_flags = {false,false,false,false};


    private int    time_delay = 0;

    private BACnetEventParameter ep = null;

    private NotifyTypeValues notify_type = NotifyTypeValues.ALARM;
    private EventTypeValues  event_type = EventTypeValues.CHANGE_OF_STATE;

    /**
     * This array and the three that follow are indexed by getStateEnum(): 0 for any state other
     * than normal or fault, 1 for fault and 2 for normal.
     */
    private boolean[] event_enable = {false, false, false};
    private boolean[] acked_transitions = {true,true,true};
    private int       notification_class = 1;
    private BACnetTimeStamp[] event_time_stamps = { new BACnetTimeStamp(), new BACnetTimeStamp(),new BACnetTimeStamp()};
    private String[]  event_message_texts = {"a1","a2","a3"};


    private EventStateValues event_state = EventStateValues.NORMAL;
    /**
     * Holds the state from before the most recent transition; run() sets it just before
     * event_state changes.
     */
    private EventStateValues old_state = event_state;


    IBACnetObject monitoredObject = null;
    NotificationClassObject ncObject = null;

    BACnetServer server = null;
    BACnetClientHelper helper = null;

    public AlarmHelper(IBACnetObject o) {
        monitoredObject = o;
    }

    /**
     * Property 351 is served from event_message_texts by the encoder below.
     */
    private short[] optionalIntrinsicPropidArray = {113,17,7,39,35,0,72,130,351};

    public boolean[] getStatusFlags()
    {
        return status_flags;
    }

    public short[] getRequiredPropids() {
        short[] mylist = {};
        return mylist;
    }

    public short[] getOptionalPropids() {
        return optionalIntrinsicPropidArray;
    }


    /**
     * Returns false for ids it does not handle, so the caller can let another encoder try. For the
     * two array properties, index 0 yields the size 3, index -1 yields all three elements, and
     * indexes 1 to 3 yield one element. Any other index writes nothing but still returns true.
     */
    public boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case BACnet.PropertyId.ACKED_TRANSITIONS: {
                p.getAsnBuffer().encodeBitString(-1,acked_transitions);
                break;
            }
            case BACnet.PropertyId.NOTIFICATION_CLASS:
                p.encodeUnsigned(-1, notification_class);
                break;
            case BACnet.PropertyId.EVENT_ENABLE:
                p.getAsnBuffer().encodeBitString(-1, event_enable);
                break;
            case BACnet.PropertyId.EVENT_STATE:
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case BACnet.PropertyId.NOTIFY_TYPE:
                p.encodeEnumerated(-1, notify_type.ordinal());
                break;
            case BACnet.PropertyId.STATUS_FLAGS:
                p.getAsnBuffer().encodeBitString(-1, getStatusFlags());
                break;
            case BACnet.PropertyId.TIME_DELAY:
                p.encodeUnsigned(-1, time_delay);
                break;
            case BACnet.PropertyId.EVENT_TIME_STAMPS: {
                if (index == 0) {
                    p.encodeUnsigned(-1, 3);
                } else if (index == -1) {
                    event_time_stamps[0].encodeProperty(p.getAsnBuffer());
                    event_time_stamps[1].encodeProperty(p.getAsnBuffer());
                    event_time_stamps[2].encodeProperty(p.getAsnBuffer());
                } else if (index < 4 && index > 0) {
                    event_time_stamps[index - 1].encodeProperty(p.getAsnBuffer());
                }
                return true; // succeed.
            }
            case 351: {
                if (index == 0) {
                    p.encodeUnsigned(-1, 3);
                } else if (index == -1) {
                    p.encodeCharacterString(-1, event_message_texts[0], (byte) BACnet.ANSI_X34);
                    p.encodeCharacterString(-1, event_message_texts[1], (byte) BACnet.ANSI_X34);
                    p.encodeCharacterString(-1, event_message_texts[2], (byte) BACnet.ANSI_X34);
                } else if (index < 4 && index > 0) {
                    p.encodeCharacterString(-1, event_message_texts[index - 1], (byte) BACnet.ANSI_X34);
                }
                return true; // succeed.
            }

            default:
                // let the other one do it
                return false;
        }
        return true;
    }

    /**
     * Only these ids are writable here. Changing the notification class or event enable calls
     * reinit, so the notification-class lookup and the listener registration match the new values.
     * A new time delay takes effect at the next schedule.
     */
    public boolean decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {

            case BACnet.PropertyId.NOTIFICATION_CLASS:
                notification_class = p.decodeUnsigned(-1);
                reinit();
                break;

            case BACnet.PropertyId.EVENT_ENABLE:
                event_enable = p.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                reinit();
                break;

            case BACnet.PropertyId.NOTIFY_TYPE: {
                int nval = p.decodeEnumerated(-1);
                // An enumerated value equal to or above the number of NotifyTypeValues constants,
                // or a negative one, is rejected before any field changes.
                if (nval < 0 || nval >= NotifyTypeValues.values().length)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, getSourceObjectIdentifier(), propid, index,
                            -1);
                notify_type = NotifyTypeValues.values()[nval];
                break;
            }

            case BACnet.PropertyId.TIME_DELAY:
                time_delay = p.decodeUnsigned(-1);

                break;
            default:
                return false;
        }
        return true;
    }

    public void uninit() {
        if (monitoredObject != null && monitoredObject instanceof IChangeListenerProvider) {
            ((IChangeListenerProvider) monitoredObject).unregisterListener(this);
        }
    }

    /**
     * Does nothing until start() has supplied a server.
     */
    public void reinit() {

        if (server == null)
            return;

        // Unregisters first so that a repeated reinit re-registers this instance instead of adding
        // it again. If the lookup below yields null, run() declines to evaluate.
        uninit();

        // 15 = notification-class object type
        this.ncObject = (NotificationClassObject)
                server.getObject(BACnet.makeObjid(BACnet.OBJTYPE_NOTIFICATION_CLASS, notification_class));

        if (monitoredObject != null && monitoredObject instanceof IChangeListenerProvider) {
            ((IChangeListenerProvider) monitoredObject).registerListener(this);
        }
    }

    /**
     * Must run before property writes can re-resolve anything, because reinit returns early while
     * server is null.
     */
    public void start(BACnetServer server) {
        this.server = server;
        helper = server.getHelper();
        reinit();
    }

    /**
     * Cancels only a pending delayed evaluation. The listener registration stays until uninit().
     */
    public void stop() {
        tde.unschedule();
    }



    /**
     * Maps the event state to an array slot. For example, FAULT gives 1, NORMAL gives 2 and any
     * other state gives 0.
     */
    private int getStateEnum()
    {
        if (event_state == EventStateValues.NORMAL)
            return 2;

        if (event_state == EventStateValues.FAULT)
            return 1;

        return 0;
    }

    /**
     * Combines the subclass's event type and monitored data type with the evaluated value and
     * flags, then hands the notification to the client helper.
     */
    private void generateNotificationPackets(NotificationClassObject nc,
                                             BACnetEventParameter ep,
                                             Object value,
                                             boolean [] status_flags) throws CommException {

        // We might need to trigger alarm, so generate alarm packet(s)

        BACnetNotificationParameters np = new
                BACnetNotificationParameters(getEventType(), ep, value, status_flags, getMonitoredDataType());

        helper.eventNotification(nc,
                getSourceObjectIdentifier(),
                this,
                np);
    }


    public abstract int getMonitoredDataType();
    public abstract EventTypeValues getEventType();

    public NotifyTypeValues getNotifyType() {
        return notify_type;
    }

    public int getNotificationClass() {
        return notification_class;
    }

    /**
     * Returns the slot for the current state, which run() stamps right after a transition.
     */
    public BACnetTimeStamp getEventTimeStamp() {
        return event_time_stamps[getStateEnum()];
    }

    public String getMessageText()
    {
        return event_message_texts[getStateEnum()];
    }

    public EventStateValues getEventState() {
        return event_state;
    }

    /**
     * The notification class chooses the priority by the current state's slot, so the value
     * changes after each transition.
     */
    public int getPriority(NotificationClassObject nc) {
        return nc.getPriority(getStateEnum());
    }

    public boolean getAckRequired(NotificationClassObject nc) {
        return nc.getAckRequred(getStateEnum());
    }

    public EventStateValues getOldState() {
        return old_state;
    }

    /**
     * Returns -1 when no monitored object is set, and errors then carry -1 as the source.
     */
    public int getSourceObjectIdentifier() {
        return monitoredObject == null ?
                -1 : monitoredObject.getObjid();
    }

    /**
     * onChange reacts only to this property id.
     */
    public int getPropertyId() {
        // present-value
        return 85;
    }

    public int getTimeDelay() {
        return time_delay;
    }

    /**
     * Restores the properties that decodeProperty does not accept, such as the event state and
     * acknowledgement data. The array properties read all three elements in slot order 0, 1, 2.
     */
    public boolean decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        switch (pid) {
            case BACnet.PropertyId.ACKED_TRANSITIONS:
            {
                acked_transitions = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                break;
            }
            case BACnet.PropertyId.EVENT_STATE: {
                int val = pkt.decodeEnumerated(-1);
                event_state = EventStateValues.values()[val];
                break;
            }

            case BACnet.PropertyId.EVENT_TIME_STAMPS: {
                event_time_stamps[0].decodeProperty(pkt.getAsnBuffer());
                event_time_stamps[1].decodeProperty(pkt.getAsnBuffer());
                event_time_stamps[2].decodeProperty(pkt.getAsnBuffer());
                break;
            }

            case 351: {
                event_message_texts[0] = pkt.decodeCharacterString(-1);
                event_message_texts[1] = pkt.decodeCharacterString(-1);
                event_message_texts[2] = pkt.decodeCharacterString(-1);
                break;
            }

            default:
                return false;
        }

        return true;
    }

    public abstract BACnetEventParameter buildEventParameters();

    /**
     * Single delayed evaluation. It holds the last reported value and flags until it fires.
     */
    private class TimeDelayEvent extends TimedEvent {
        Object value = null;
        boolean[] status_flags = null;

        public String getName() {
            return "TimeDelay Event";
        }

        /**
         * Keeps a reference to the array it is given; onChange passes the helper's own
         * status_flags.
         */
        public void setValue(Object val, boolean[] sf) {
            value = val;
            status_flags = sf;
        }

        private void updateStatusFlags(boolean [] status_flags, EventStateValues evs)
        {
            if (evs == EventStateValues.NORMAL)
                status_flags[0] = false;
            else
                status_flags[0] = true;
        }

        public void run() {
            try {
                if (monitoredObject == null ||
                        ncObject == null) {
                    System.out.println("Object not configured correctly to generate an event.");
                    return;
                }

                // rebuild the event parameters for every evaluation
                ep = buildEventParameters();

                // ep is rebuilt first so that each evaluation uses the subclass's current
                // parameters.
                EventStateValues evs = evaluate(value,event_state);

                // Nothing changed, nothing to do.
                if (evs == event_state)
                    return;

                // The order matters here. old_state is saved before event_state is overwritten,
                // and getStateEnum() then picks the new state's slot. For example, NORMAL to FAULT
                // stores NORMAL in old_state, stamps slot 1 and checks event_enable[1].
                updateStatusFlags(status_flags,evs);

                old_state = event_state;
                event_state = evs;

                // update the time stamp of the new state
                event_time_stamps[getStateEnum()].setDateTime(new Date());

                // Do I need to alarm?
                if (event_enable[getStateEnum()])
                {
                    generateNotificationPackets(ncObject,
                            ep, value, status_flags);

                    System.out.println("Generated notifications to send the alarm for: " +
                            BACnet.intToString(monitoredObject.getObjid()));
                }
            } catch (CommException ex) {
                System.out.println("Alarm Notification Generation failed. " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * With no event parameters the current state is returned, so run() exits without a transition.
     */
    private EventStateValues evaluate(Object value, EventStateValues es)
    {
        if (ep != null) {
            return ep.evaluate(value,es);
        }
        else // no parameters: the state stays unchanged
        {
            return es;
        }
    }
    /**
     * One timer instance is reused, which lets onChange cancel the previous schedule before
     * setting a new one.
     */
    private TimeDelayEvent tde = new TimeDelayEvent();

    @Override
    public void onChange(int propid, Object value, boolean [] sf) {

        // Ignores changes to properties other than getPropertyId(), and ignores all changes when
        // no object is monitored.
        if (monitoredObject != null &&
                propid == getPropertyId()) {
            // Now let us handle the time delay issue.
            tde.unschedule();

            // copy in the other status flags. We override our own
            status_flags[2] = sf[2];
            status_flags[3] = sf[3];

            // A change that arrives before the delay expires replaces the pending one. With a
            // delay of 5, changes at 0 and at 3 lead to one evaluation at 8, using the second
            // value.
            tde.setValue(value,status_flags);
            tde.schedule(getTimeDelay());
        }
    }

    /**
     * Returns readable strings for debugging, and an empty string for ids not listed.
     */
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PropertyId.NOTIFICATION_CLASS:
                return "" + notification_class;
            case BACnet.PropertyId.EVENT_ENABLE:
                return event_enable.toString();
            case BACnet.PropertyId.EVENT_STATE:
                return BACnetDebug.tsEventState(event_state.ordinal());
            case BACnet.PropertyId.NOTIFY_TYPE:
                return notify_type.toString();
            case BACnet.PropertyId.STATUS_FLAGS:
                return "" + getStatusFlags();
            case BACnet.PropertyId.TIME_DELAY:
                return "" + getTimeDelay();
            default:
                return "";
        }
    }
}
