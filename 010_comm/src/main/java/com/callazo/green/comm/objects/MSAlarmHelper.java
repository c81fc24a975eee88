/*
 * Adds change-of-state alarm handling on top of AlarmHelper for a monitored object, keeping a list
 * of alarm state values, a list of fault state values and a reliability value. encodeProperty and
 * decodeProperty treat both lists as arrays: index 0 is the length, -1 is the whole list, and n is
 * the n-th element counting from 1. Properties this class does not handle go to the parent. Every
 * write to a list ends with reinit(). buildEventParameters turns the alarm list into event
 * parameters, and tsProperty renders the same fields as text.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.BACnetPropertyStates;
import com.callazo.green.comm.objects.structures.EventTypeValues;

import java.util.ArrayList;
import java.util.List;

public class MSAlarmHelper extends AlarmHelper {

    @Override
    public EventTypeValues getEventType() {
        return EventTypeValues.CHANGE_OF_STATE;
    }

    /**
     * State values whose appearance is reported as an alarm. Stored in the order they were
     * written, and duplicates are kept.
     */
    private List<Integer> alarm_values = new ArrayList<Integer>();
    private List<Integer> fault_values = new ArrayList<Integer>();
    /**
     * Only read here, by encodeProperty and tsProperty; decodeProperty passes RELIABILITY on to
     * the parent.
     */
    private int reliability = 0;

    public MSAlarmHelper(IBACnetObject o) {
        super(o);
    }

    // alarm-values, fault-values, reliability
    private short[] optionalIntrinsicPropidArray = {
            BACnet.PropertyId.ALARM_VALUES,
            BACnet.PropertyId.FAULT_VALUES,
            BACnet.PropertyId.RELIABILITY};

    /**
     * Returns the parent's optional ids followed by this class's three, so the parent's entries
     * keep their positions at the front.
     */
    @Override
    public short[] getOptionalPropids() {
        short[] mylist = new short[0];
        short[] parentversion = super.getOptionalPropids();
        mylist = BACnet.concatArrays(mylist, parentversion);
        mylist = BACnet.concatArrays(mylist, optionalIntrinsicPropidArray);
        return mylist;
    }

    /**
     * Used as the object id in error reports; -1 when no object is being monitored.
     */
    public int getObjid() {
        return monitoredObject == null ? -1 : monitoredObject.getObjid();
    }

    @Override
    public boolean encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case BACnet.PropertyId.ALARM_VALUES:
                // Index 0 yields the element count, -1 every element in list order, and any other
                // index one element counting from 1.
                if (index == 0) {
                    p.encodeUnsigned(-1, alarm_values.size());
                } else if (index == -1) {
                    for (Integer av : alarm_values) {
                        p.encodeUnsigned(-1, av);
                    }
                } else {
                    // With two values, index 2 encodes the second value and index 3 raises an
                    // invalid-array-index error.
                    if (index > alarm_values.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    }
                    p.encodeUnsigned(-1, alarm_values.get(index - 1));
                }
                return true;
            case BACnet.PropertyId.FAULT_VALUES:
                if (index == 0) {
                    p.encodeUnsigned(-1, fault_values.size());
                } else if (index == -1) {
                    for (Integer av : fault_values) {
                        p.encodeUnsigned(-1, av);
                    }
                } else {
                    if (index > fault_values.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    }
                    p.encodeUnsigned(-1, fault_values.get(index - 1));
                }
                return true;
            case BACnet.PropertyId.RELIABILITY:
                p.encodeEnumerated(-1, reliability);
                return true;
            default:
                return super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public boolean decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case BACnet.PropertyId.ALARM_VALUES:
                // Writing the length resizes the list. Shrinking from 4 to 2 keeps the first two
                // values. Growing from 2 to 4 appends the positions 2 and 3 as placeholder values.
                if (index == 0) {
                    int size = p.decodeUnsigned(-1);
                    if (size < alarm_values.size()) {
                        // The sublist is copied into a new list so the result does not stay a view
                        // of the old one.
                        alarm_values = new ArrayList<Integer>(alarm_values.subList(0, size));
                    } else {
                        for (int i = alarm_values.size(); i < size; i++) {
                            alarm_values.add(i);
                        }
                    }
                } else if (index == -1) {
                    // The list is cleared before decoding, so if decoding fails partway, only the
                    // values read so far remain.
                    alarm_values.clear();
                    // Reads unsigned values until the buffer is exhausted or the closing tag
                    // tested by isClose is reached. An empty array therefore leaves the list
                    // empty.
                    while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3)) {
                        int val = p.decodeUnsigned(-1);
                        alarm_values.add(val);
                    }
                } else {
                    // Only existing elements can be overwritten this way; to add one, write a
                    // larger length first.
                    if (index > alarm_values.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    }
                    int val = p.decodeUnsigned(-1);
                    alarm_values.set(index - 1, val);
                }
                // Runs after every successful write to the list, so reinit works from the updated
                // values.
                reinit();
                return true;
            case BACnet.PropertyId.FAULT_VALUES:
                if (index == 0) {
                    int size = p.decodeUnsigned(-1);
                    if (size < fault_values.size()) {
                        fault_values = new ArrayList<Integer>(fault_values.subList(0, size));
                    } else {
                        for (int i = fault_values.size(); i < size; i++) {
                            fault_values.add(i);
                        }
                    }
                } else if (index == -1) {
                    fault_values.clear();
                    while (p.getAsnBuffer().hasMore() && !p.getAsnBuffer().isClose(3)) {
                        int val = p.decodeUnsigned(-1);
                        fault_values.add(val);
                    }
                } else {
                    if (index > fault_values.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    }
                    int val = p.decodeUnsigned(-1);
                    fault_values.set(index - 1, val);
                }
                reinit();
                return true;
            default:
                return super.decodeProperty(p, propid, index, priority);
        }
    }

    @Override
    public int getMonitoredDataType() {
        return 1;
    }

    /**
     * Only the alarm list goes into the parameters, as one property-states entry per value in list
     * order. Fault values and reliability are not included.
     */
    @Override
    public BACnetEventParameter buildEventParameters() {
        BACnetEventParameter ep = new BACnetEventParameter();
        ep.setEventType(getEventType());
        ep.setTimeDelay(getTimeDelay());
        List<BACnetPropertyStates> list_bps = new ArrayList<BACnetPropertyStates>();
        for (Integer iv : alarm_values) {
            BACnetPropertyStates bps = new BACnetPropertyStates();

            bps.setEntry(11, iv);
            list_bps.add(bps);
        }
        ep.setListOfValues(list_bps);
        return ep;
    }

    /**
     * Lists render as each value followed by a comma inside braces, so [1, 3] gives "{1,3,}" and
     * an empty list gives "{}".
     */
    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PropertyId.ALARM_VALUES:
                StringBuilder strb = new StringBuilder();
                strb.append("{");
                for (Integer iv : alarm_values)
                    strb.append(iv).append(",");
                strb.append("}");
                return strb.toString();
            case BACnet.PropertyId.FAULT_VALUES:
                strb = new StringBuilder();
                strb.append("{");
                for (Integer iv : fault_values)
                    strb.append(iv).append(",");
                strb.append("}");
                return strb.toString();
            case BACnet.PropertyId.RELIABILITY:
                return "" + reliability;
            default:
                return super.tsProperty(propid, index);
        }
    }

}
