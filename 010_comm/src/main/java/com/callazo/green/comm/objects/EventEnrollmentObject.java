/*
 * Implements a BACnet Event Enrollment object (type 9), encoding and decoding its own fixed
 * properties and sending any other property id to an EEAlarmHelper, which runs the event
 * algorithm. Writes to the event type, event parameters or object property reference re-resolve
 * the monitored object and restart the helper through reinit. reinit looks up that object on the
 * server stored by start, so start has to run before such writes resolve anything. Save and
 * restore go through ObjectHelper, which replays stored properties into decodePropertyRestore.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetEventParameter;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.common.CJTrace;

import java.util.Properties;

/**
 * BACnet Event Enrollment object. Properties not handled here are passed to the event algorithm helper.
 */
public class EventEnrollmentObject implements BACnetObjectEx, ISaveRestoreObject, IObjectLifecycle{
    private static final CJTrace trace = new CJTrace(EventEnrollmentObject.class);

    private ObjectHelper oh;

    private int instance;
    private String objectName;
    private String description;
    private String profile_name;
    /**
     * Package-private; resolved in reinit from the object id inside dopr, and null until a
     * reference has been set.
     */
    IBACnetObject monitoredObject;
    BACnetServer server;

    /**
     * Carried on the wire as its ordinal, so the order of the EventTypeValues constants must match
     * the BACnet enumeration values.
     */
    private EventTypeValues event_type;
    /**
     * Device/object/property reference naming the monitored property; it is null until one is
     * decoded, and reinit does nothing while it is null.
     */
    private BACnetDeviceObjectPropertyReference dopr;
    private BACnetEventParameter ep;

    /**
     * Built in the constructor with a null monitored object, which reinit later replaces through
     * setMonitoredObject.
     */
    private EEAlarmHelper ah;   // event algorithm helper

    /**
     * Only the object's own ids; getRequiredPropids and getOptionalPropids append the helper's
     * lists to these.
     */
    private short[] requiredPropidArray;
    private short[] optionalPropidArray;

    public EventEnrollmentObject(int instance) {
        this.objectName = "";
        this.description = "EE Object";
        this.profile_name = "0-BACnet Event Enrollment";

        this.monitoredObject = null;   // the subject of the algorithm
        this.server = null;        // our BACnet server instance
        this.event_type = EventTypeValues.OUT_OF_RANGE;
        this.dopr = null;
        this.ep = new BACnetEventParameter();
        this.ah = null;
        this.requiredPropidArray = new short[]{BACnet.PropertyId.OBJECT_IDENTIFIER,
                                            BACnet.PropertyId.OBJECT_NAME,
                                            BACnet.PropertyId.OBJECT_TYPE,
                                            BACnet.PropertyId.EVENT_TYPE,
                                            BACnet.PropertyId.EVENT_PARAMETERS,
                                            BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE
                                            };
        this.optionalPropidArray = new short[] {BACnet.PropertyId.DESCRIPTION,
                                             BACnet.PropertyId.PROFILE_NAME
                                             };

        this.instance = instance;
        // ObjectHelper gets the "EE" short name and the instance, and is used for save, restore
        // and propertySupported checks.
        this.oh = new ObjectHelper(this, this.getShortName(), instance);
        this.ah = new EEAlarmHelper(this.monitoredObject, this);
    }

    public String getShortName() {return "EE"; }
    @Override
    public void loadProperties(Properties p) {
        // Key is short name, instance and "name" joined by dots, e.g. instance 3 reads
        // "EE.3.name"; a missing key leaves the name empty.
        this.objectName = p.getProperty(this.getShortName() + "." + this.instance + "." + "name", "");
    }

    public int getObjectType() {
       return 9;  // event-enrollment
    }

    @Override
    public int getObjid() {
        // Combines object type 9 with the instance number into one BACnet object identifier.
        return BACnet.makeObjid(this.getObjectType(), this.instance);
    }

    @Override
    public String getName(){
        return objectName;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * @return concatenated array of required and optional property ids
     */
    @Override
    public short[] getAllPropids() {
        // Order is required ids (object's then helper's) followed by optional ids (object's then
        // helper's).
        return BACnet.concatArrays(this.getRequiredPropids(),this.getOptionalPropids());
    }

    /**
     * @return array of property ids required by an Event Enrollment
     */
    @Override
    public short[] getRequiredPropids() {
        short[] mylist = new short[0];

        mylist = BACnet.concatArrays(this.requiredPropidArray, this.ah.getRequiredPropids());  //get event algorithm required propids too

        return mylist;
    }

    /**
     * @return array of property ids optional for an Event Enrollment
     */
    @Override
    public short[] getOptionalPropids() {
        short[] mylist = new short[0];

        mylist = BACnet.concatArrays(this.optionalPropidArray, this.ah.getOptionalPropids());  //get event optional propids too

        return mylist;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // Fixed properties break to the array-index check below; the default path returns
        // directly, so the helper does its own index handling.
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, this.getObjid());
                break;

            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, this.objectName, (byte)BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, this.getObjectType());
                break;

            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, this.getDescription(), (byte)BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.PROFILE_NAME:
                p.encodeCharacterString(-1, this.profile_name, (byte)BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.EVENT_TYPE:
                // Encodes the enum position, e.g. the constructor default OUT_OF_RANGE goes out as
                // its ordinal.
                p.encodeEnumerated(-1, this.event_type.ordinal());
                break;

            case BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE:
                // With no reference decoded yet, nothing is written into the buffer for this
                // property.
                if (this.dopr != null) {
                    this.dopr.encodeProperty(p.getAsnBuffer());
                }
                break;

            case BACnet.PropertyId.EVENT_PARAMETERS:
                if (this.ep != null) {
                    ep.encodeProperty(p.getAsnBuffer());
                }
                break;

            default:
                // The helper returns false for ids it does not know, which becomes an
                // unknown-property error.
                if (!ah.encodeProperty(p, propid, index)) {
                   throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                  BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                                                  null, -1, this.getObjid(), propid, index, -1);

                }
                return;
        }

        // None of these properties is an array, so only index -1 (no index) is accepted.
        if (index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                           BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                           null, -1, this.getObjid(), propid, index, -1);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        // Writable here: description, name, event type, event parameters and reference; every
        // other id is first offered to the helper.
        switch(propid) {
            case BACnet.PropertyId.DESCRIPTION:
                this.description = p.decodeCharacterString(-1);
                break;

            case BACnet.PropertyId.OBJECT_NAME:
                this.objectName = p.decodeCharacterString(-1);
                break;

            case BACnet.PropertyId.EVENT_TYPE:
                int eventTypeValue = p.decodeEnumerated(-1);
                EventTypeValues[] eventTypes = EventTypeValues.values();
                // Valid values run from 0 to length minus 1; e.g. with 5 constants, 5 or -1 is
                // rejected as write-access-denied.
                if (eventTypeValue < 0 || eventTypeValue >= eventTypes.length) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                   BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                                                   null, -1, this.getObjid(), propid, index, -1);
                }
                this.event_type = eventTypes[eventTypeValue];
                // Restarts the algorithm so it runs with the new event type.
                this.reinit();
                break;

            case BACnet.PropertyId.EVENT_PARAMETERS:
                // A fresh parameter object, so nothing from the previous parameters survives the
                // decode.
                this.ep = new BACnetEventParameter();
                //decode EventParameters here
                this.ep.decodeProperty(p.getAsnBuffer());
                this.reinit();
                break;

            case BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE:
                //decode the property and restart the event algorithm
                this.uninit();
                this.dopr = new BACnetDeviceObjectPropertyReference();
                this.dopr.decodeProperty(p.getAsnBuffer());
                this.reinit();
                break;

            default:
                // If the helper declines the write, ids the object helper reports as supported get
                // write-access-denied and all others get unknown-property.
                if (!ah.decodeProperty(p, propid, index, priority)) {
                    if (oh.propertySupported(propid)) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                                null, -1, this.getObjid(), propid, index, -1);
                    } else {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                       BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                                                       null, -1, this.getObjid(), propid, index, -1);
                    }
                }
                return;
        }

        if (index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                           BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                           null, -1, this.getObjid(), propid, index, -1);
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // Event Enrollment has no list properties here, so both list services reject every
        // property.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                       BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                                       null, -1, this.getObjid(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                       BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                                       null, -1, this.getObjid(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(this.getObjid());

            case BACnet.PropertyId.OBJECT_NAME:
                return this.objectName;

            case BACnet.PropertyId.OBJECT_TYPE:
                return BACnetDebug.tsObjType(this.getObjectType());

            case BACnet.PropertyId.DESCRIPTION:
                return this.getDescription();

            case BACnet.PropertyId.EVENT_TYPE:
                return BACnetDebug.tsEventType(this.event_type.ordinal());

            case BACnet.PropertyId.EVENT_PARAMETERS:
                if (this.ep != null) {
                    return this.ep.toString();
                } else {
                    return "Empty Event Parameters.";
                }

            case BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE:
                if (this.dopr != null) {
                    return this.dopr.toString();
                } else {
                    return "Empty Device Object Property Reference";
                }

            default:    // pass it to the algorithm
                String val = ah.tsProperty(propid, index);
                // The helper signals an id it does not know with an empty string.
                if (val.isEmpty()) {
                    return "(unknown property)";
                }
                return val;
        }
    }

    /**
     * Stop the event algorithm for the currently monitored object
     */
    public void uninit() {
        // The helper is stopped only when a monitored object has been resolved.
        if (this.monitoredObject != null) {
            this.ah.uninit();
        }
    }

    /**
     * Init a new object to be monitored within the event algorithm
     */
    public void reinit() {
        // Resolves the referenced object id through the stored server, hands the result to the
        // helper and restarts its algorithm.
        if (this.dopr != null) {
            this.monitoredObject = this.server.getObject(this.dopr.getObjectId());
            this.ah.setMonitoredObject(this.monitoredObject);
            this.ah.reinit();
        }
    }

    @Override
    public void start(BACnetServer server) {
        // Stored before reinit, because reinit needs the server to resolve the monitored object.
        this.server = server;   // store a reference to the server
        // The helper is started before reinit hands it the monitored object.
        ah.start(server);
        this.reinit();
    }

    @Override
    public void stop() {
        ah.stop();
    }

    @Override
    public String toString(){
        // Built from the OBJTYPE_EVENT_ENROLLMENT constant rather than getObjectType.
        return BACnet.intToDisplayString(BACnet.makeObjid(BACnet.OBJTYPE_EVENT_ENROLLMENT, this.instance));
    }

    // getter helpers
    public BACnetEventParameter getEventParameters() { return this.ep; }
    public int getMonitoredPropertyId() {
        // Falls back to property 85 when no reference has been decoded.
        return (this.dopr != null) ? this.dopr.getPropertyId() : 85;   // present-value
    }
    public EventTypeValues getEventType() { return this.event_type; }

    @Override
    public void saveObject(Properties props){
        oh.saveObjectHelper(props);
    }


    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }


    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        // Replays the value as an ordinary write with no index and no priority; properties that
        // write rejects are handled in the catch.
        try{
            // Restore writable properties through the normal decode path
            this.decodeProperty(pkt, pid, -1, -1);
        }catch(CommException e){
            // Restore the properties that decodeProperty rejects
            switch(pid){
                // Identifier and type come from the instance and the class, so stored values for
                // them are not applied.
                case BACnet.PropertyId.OBJECT_IDENTIFIER:
                case BACnet.PropertyId.OBJECT_TYPE:

                    break;
                case BACnet.PropertyId.PROFILE_NAME:
                    // Profile name can only be set through restore, because decodeProperty rejects
                    // writes to it.
                    this.profile_name = pkt.decodeCharacterString(-1);
                    break;

                default:
                    // Anything else rejected is passed to the helper's own restore.
                    this.ah.decodePropertyRestore(pkt, pid);
                    break;
            }
        }
    }

}
