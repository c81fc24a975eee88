/*
 * Adapts an EventEnrollmentObject to AlarmHelper. The event type, event parameters, time delay,
 * source identifier and monitored property id all come from the enrollment object, while the base
 * class holds the monitored object, which setMonitoredObject can replace. It also supplies the
 * alarm property id lists for the enrollment.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.EventTypeValues;

public class EEAlarmHelper extends AlarmHelper {
    private EventEnrollmentObject ee;
    private IBACnetObject mo;

    // BACnet property identifiers
    private short requiredAlarmPropidArray[] = {BACnet.PropertyId.EVENT_STATE, BACnet.PropertyId.NOTIFICATION_CLASS, BACnet.PropertyId.EVENT_ENABLE, BACnet.PropertyId.ACKED_TRANSITIONS, BACnet.PropertyId.NOTIFY_TYPE, BACnet.PropertyId.EVENT_TIME_STAMPS};

    private short optionalAlarmPropidArray[] = {351};
    public EEAlarmHelper(IBACnetObject monitored_object, EventEnrollmentObject ee){
        super(monitored_object);
        this.ee = ee;
    }

    @Override
    public int getMonitoredDataType(){
        // Returns 1 when the monitored object is an MSObject, and 0 for anything else, including
        // null.
        if(monitoredObject instanceof MSObject)
            return 1;
        return 0;
    }
    @Override
    public short[] getRequiredPropids() {
        return requiredAlarmPropidArray;
    }
    @Override
    public short[] getOptionalPropids() {
        return optionalAlarmPropidArray;
    }

    @Override
    public EventTypeValues getEventType(){
        return ee.getEventType();
    }

    @Override
    public BACnetEventParameter buildEventParameters(){
        return ee.getEventParameters();
    }
    @Override
    public int getTimeDelay() {
        // Requires the enrollment's getEventParameters to return a non-null value.
        return ee.getEventParameters().getTimeDelay();
    }
    @Override
    public int getSourceObjectIdentifier(){return ee.getObjid();}

    @Override
    public int getPropertyId(){
        // Falls back to 85 when no enrollment object is set.
        return ee!=null ? ee.getMonitoredPropertyId() : 85;
    }

    public void setMonitoredObject(IBACnetObject mo){
        this.monitoredObject=mo;
    }
}
