/*
 * Shared base for two-state BACnet objects. It holds the name, description, status flags, event
 * state, polarity, out-of-service flag, present value and a lock override, and serves them through
 * the BACnetObjectEx read, write and debug-text calls. Reads go through encodeProperty and writes
 * through decodeProperty; both end with a check that refuses any array index. restoreObject hands
 * each saved property to decodePropertyRestore, which first tries the normal write path and, when
 * that throws, sets the read-only fields directly. Writes that can change the reported present
 * value push it, with the status flags, to every registered listener through OnChange.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Subclasses supply getObjectType and getShortName. They may also replace getPresentValue and
 * getRequiredPropids; the calls made here dispatch to those overrides.
 */
public abstract class BinaryObject implements BACnetObjectEx, ISaveRestoreObject, IChangeListenerProvider{
    private int instance;
    private String objectName = "";
    private String desc = "";
    private ObjectHelper oh;

    /**
     * Four flags sent as the STATUS_FLAGS bit string. Index 2 follows locked on every LOCKED
     * write. Otherwise the flags change only on a restore, which replaces the whole array with the
     * decoded bits.
     */
    protected boolean status_flags[] = {false, false, false, false};
    public enum EventStateValues {
           NORMAL,
           FAULT,
           OFFNORMAL,
           HIGH_LIMIT,
           LOW_LIMIT,
           LIFE_SAFETY_ALARM};
           /**
            * Encoded by ordinal, so the order of the EventStateValues constants is the wire value:
            * NORMAL is 0 and LIFE_SAFETY_ALARM is 5. Reordering the constants changes what is sent
            * and how saved values restore.
            */
           private EventStateValues event_state = EventStateValues.NORMAL;

    // 0 is normal, 1 is reverse
    private int polarity = 0;

    /**
     * Reported and restored, but not writable: decodeProperty has no case for it. It has no effect
     * on the present value.
     */
    private boolean out_of_service = false;

    // value is either 0 (inactive) or 1(active)
    private int present_value = 0;
    /**
     * While locked is true, getPresentValue returns locked_value instead of the stored value, so a
     * client can hold the reported value without losing the stored one. Clearing locked brings the
     * stored value back.
     */
    private int locked_value = 0;
    private boolean locked = false;

    /**
     * getShortName is called here while the subclass is still being built, before its fields are
     * set, so an override must return a constant, as BinaryOutputObject and BinaryValueObject do.
     */
    public BinaryObject(int instance){
        this.instance = instance;
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name){
        objectName = name;
    }

    public void setDescription(String val){
        desc = val;
    }

    public abstract int getObjectType();

    public boolean getLocked() {
        return locked;
    }
    public Integer getLockedValue() {
        return locked_value;
    }

    /**
     * Example: present_value 1, locked_value 0 and locked true give 0; setting locked to false
     * then gives 1.
     */
    public Integer getPresentValue(){
        if(locked)
            return locked_value;
        else
            return present_value;
    }

    @Override
    public int getObjid() {
        return BACnet.makeObjid(getObjectType(), instance);
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public short[] getAllPropids() {
        // Uses the getters, not the fields, so a subclass that overrides getRequiredPropids, as
        // BinaryOutputObject does, also changes this combined list.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    // BACnet property identifiers
    private short requiredPropidArray[] = {BACnet.PROPID_OBJECT_IDENTIFIER, BACnet.PROPID_OBJECT_NAME, BACnet.PROPID_OBJECT_TYPE, BACnet.PROPID_PRESENT_VALUE, BACnet.PROPID_STATUS_FLAGS, BACnet.PROPID_EVENT_STATE, BACnet.PROPID_OUT_OF_SERVICE, BACnet.PROPID_POLARITY};

    private short optionalPropidArray[] = {BACnet.PROPID_DESCRIPTION, BACnet.PROPID_LOCKED, BACnet.PROPID_LOCKED_VALUE};

    @Override
    public short[] getRequiredPropids() {
        return requiredPropidArray;
    }

    @Override
    public short[] getOptionalPropids() {
        return optionalPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // Unknown ids fail in the default branch. Known ids are encoded first, and the index check
        // after the switch then decides whether the call succeeds.
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, getObjid());
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, getObjectType());
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.PRESENT_VALUE:
                p.encodeEnumerated(-1, getPresentValue());
                break;
            case BACnet.PropertyId.EVENT_STATE:
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case BACnet.PROPID_LOCKED:
                p.encodeBoolean(-1, locked);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                p.encodeEnumerated(-1, locked_value);
                break;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                p.encodeBoolean(-1, out_of_service);
                break;
            case BACnet.PropertyId.POLARITY:
                p.encodeEnumerated(-1, polarity);
                break;
            case BACnet.PropertyId.STATUS_FLAGS:
                // Status flags are written through the packet's ASN buffer as a bit string built
                // from the four booleans.
                p.getAsnBuffer().encodeBitString(-1, status_flags);
                break;
            default:
                throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                    null,  // fixReason
                    -1, // service_choice
                    getObjid(),  // fixObjid
                    propid, // fixPropid
                    index, // fixIndex
                    -1 // fixAsnType
                );
        }

        // Every property here is scalar, so any index other than -1, which names the whole value,
        // is refused with ERROR_PROPERTY_IS_NOT_AN_ARRAY.
        if (index != -1) {
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null,  // fixReason
                    -1, // service_choice
                    getObjid(),  // fixObjid
                    propid, // fixPropid
                    index, // fixIndex
                    -1 // fixAsnType
            );
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        // Only present value, locked, locked value and object name are writable. The priority
        // argument is not used here; BinaryOutputObject uses it.
        switch (propid) {
            case BACnet.PropertyId.PRESENT_VALUE:
                present_value = p.decodeEnumerated(-1);
                // Listeners receive getPresentValue(), not the value just written, so while locked
                // they still see locked_value.
                OnChange(85, getPresentValue(), status_flags);
                break;
            case BACnet.PROPID_LOCKED:
                locked = p.decodeBoolean(-1);
                // Keeps STATUS_FLAGS reads and listener notifications consistent with the lock
                // state.
                status_flags[2] = locked; // overridden flag
                OnChange(85, getPresentValue(), status_flags);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                locked_value = p.decodeEnumerated(-1);
                // A new locked value changes the reported value only while the lock is on, so
                // listeners are told only then.
                if(locked){
                    OnChange(85, getPresentValue(), status_flags);
                }
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            default:
                // ObjectHelper decides whether the id belongs to this object: a listed but
                // non-writable id gives write-access-denied, and anything else gives
                // unknown-property. decodePropertyRestore relies on these throws to reach its
                // fallback.
                if (oh.propertySupported(propid)) { // is this an id we can write but don't know how?
                    throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                        null,  // fixReason
                        -1, // service_choice
                        getObjid(),  // fixObjid
                        propid, // fixPropid
                        index, // fixIndex
                        -1 // fixAsnType
                    );
                } else {
                    throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null,  // fixReason
                        -1, // service_choice
                        getObjid(),  // fixObjid
                        propid, // fixPropid
                        index, // fixIndex
                        -1 // fixAsnType
                    );
                }
        }

        // Same scalar-only rule as encodeProperty, checked after the switch.
        if (index != -1) {
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null,  // fixReason
                    -1, // service_choice
                    getObjid(),  // fixObjid
                    propid, // fixPropid
                    index, // fixIndex
                    -1 // fixAsnType
            );
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // No property of this object is a list, so adding a list element is refused outright with
        // the services error class; removing one, below, is refused the same way.
        throw new BACnetErrorException(
                BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null,  // fixReason
                -1, // service_choice
                getObjid(),  // fixObjid
                propid, // fixPropid
                index, // fixIndex
                -1 // fixAsnType
        );
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(
                BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null,  // fixReason
                -1, // service_choice
                getObjid(),  // fixObjid
                propid, // fixPropid
                index, // fixIndex
                -1 // fixAsnType
        );
    }

    @Override
    public String tsProperty(int propid, int index) {
        // Debug text only. The index is ignored, and unknown ids give a placeholder string instead
        // of an error, unlike encodeProperty.
        switch (propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(getObjid());
            case BACnet.PropertyId.OBJECT_TYPE:
                return BACnetDebug.tsObjType(getObjectType());
            case BACnet.PropertyId.OBJECT_NAME:
                return objectName;
            case BACnet.PropertyId.DESCRIPTION:
                return desc;

            case BACnet.PropertyId.PRESENT_VALUE:
                return ""+getPresentValue();
            case BACnet.PropertyId.STATUS_FLAGS:
                return Arrays.toString(status_flags);
            case BACnet.PROPID_LOCKED:
                return ""+locked;
            case BACnet.PROPID_LOCKED_VALUE:
                return ""+locked_value;
            case BACnet.PropertyId.EVENT_STATE:
                return BACnetDebug.tsEventState(event_state.ordinal());
            case BACnet.PropertyId.POLARITY:
                // Any polarity other than 0 shows as reversed.
                return ( polarity == 0) ? "normal" : "reversed";
            case BACnet.PropertyId.OUT_OF_SERVICE:
                return Boolean.toString(out_of_service);
            default:
                return "(unknown property)";
        }
    }

    public abstract String getShortName();

    @Override
    public void loadProperties(Properties p) {
        // The key joins the short name, instance and "name" with dots, e.g. "BV.3.name" for
        // instance 3 of BinaryValueObject. A missing key clears the name to an empty string.
        objectName = p.getProperty(getShortName()+"."+instance+"."+"name", "");
    }

    public Object getProperty(int property) throws CJException
    {
        // Monitoring accessor. Only present value, with the lock applied, and the status flag
        // array are available; any other id throws CJException naming the property.
        switch(property)
        {
        case BACnet.PropertyId.PRESENT_VALUE:
            return getPresentValue();
        case BACnet.PropertyId.STATUS_FLAGS:
            return status_flags;
        default:
            throw new CJException("Monitoring is not support for property: "+BACnetDebug.tsPropid(property)+" ("+property+")");
        }
    }

    // implement ISaveRestoreObject
    @Override
    public void saveObject(Properties props) {
        // Persistence is delegated to ObjectHelper, which was built from this object, its short
        // name and its instance.
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            // The normal write path is tried first with index -1 and priority -1
            // (BinaryOutputObject turns that priority into slot 16). Only when it throws a
            // CommException does the switch below handle the property.
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e) {
            switch (pid) {
                case BACnet.PropertyId.OBJECT_IDENTIFIER:
                case BACnet.PropertyId.OBJECT_TYPE:
                // Identifier and type come from the instance and the subclass, and the priority
                // array is not restored here, so these ids are skipped.
                case BACnet.PropertyId.PRIORITY_ARRAY: {
                    break;
                }
                case BACnet.PropertyId.DESCRIPTION: {
                    desc = pkt.decodeCharacterString(-1);
                    break;
                }
                case BACnet.PropertyId.EVENT_STATE: {
                    int val = pkt.decodeEnumerated(-1);
                    // The saved number is used as an ordinal: 0 gives NORMAL and 3 gives
                    // HIGH_LIMIT. It must lie in 0 to 5 to index values().
                    event_state = EventStateValues.values()[val];
                    break;
                }
                case BACnet.PropertyId.POLARITY: {
                    polarity = pkt.decodeEnumerated(-1);
                    break;
                }
                case BACnet.PropertyId.OUT_OF_SERVICE: {
                    out_of_service = pkt.decodeBoolean(-1);
                    break;
                }
                case BACnet.PropertyId.STATUS_FLAGS: {
                    // Replaces the array with the decoded one, so its length follows the saved bit
                    // string.
                    status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                    break;
                }
                default: {
                    System.out.println("Property " + pid + " not able to restore at this time.");
                    break;
                }
            }
        }
    }

    /**
     * OnChange notifies listeners in registration order. registerListener uses equals to keep
     * duplicates out.
     */
    private List<IObjectChangeListener> listeners = new ArrayList<>();

    @Override
    public void registerListener(IObjectChangeListener listener){
        if(!listeners.contains(listener)) {
            listeners.add(listener);
            // The current value is broadcast right after adding, so the new listener starts with a
            // value; listeners already registered receive it again too.
            OnChange(85, getPresentValue(), status_flags);
        }
    }
    @Override
    public void unregisterListener(IObjectChangeListener listener){
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }
    /**
     * Calls each listener in list order with the same arguments; callers pass the status_flags
     * array itself.
     */
    protected void OnChange(int propid,Object value, boolean[] sf){
        for(IObjectChangeListener l:listeners){
            l.onChange(propid, value, sf);
        }
    }
}
