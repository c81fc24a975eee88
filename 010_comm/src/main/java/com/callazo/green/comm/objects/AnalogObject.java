/*
 * Models a BACnet analog object: it answers property reads by encoding its fields into a
 * BACnetPacket, applies property writes decoded from one, and reports value changes to registered
 * listeners. Subclasses supply the object type and short name, which feed the object identifier,
 * the ObjectHelper built in the constructor and the property-file keys. While locked is set,
 * locked_value replaces the reported present value. Save and restore go through the helper, and
 * decodePropertyRestore lets restored values reach fields that ordinary writes refuse.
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
import java.util.List;
import java.util.Properties;

public abstract class AnalogObject implements BACnetObjectEx,ISaveRestoreObject, IChangeListenerProvider {

    private int instance;
    private String objectName = "";
    private String desc = "";
    private ObjectHelper oh;

    /**
     * Four status flags, encoded as a bit string; element 2 follows the locked state whenever
     * LOCKED is written, and a restore replaces the whole array with whatever length was decoded.
     */
    protected boolean[] status_flags = {false,false,false,false};

    public enum EventStateValues { NORMAL, FAULT, OFFNORMAL, HIGH_LIMIT, LOW_LIMIT, LIFE_SAFETY_ALARM }
    /**
     * The ordinal is what goes on the wire, and restore maps a decoded integer back by position,
     * so the declared order of EventStateValues must not change.
     */
    private EventStateValues event_state = EventStateValues.NORMAL;

    private int units = 64;
    private boolean out_of_service = false;

    /**
     * Only the base getPresentValue reads this field, and it is hidden while locked is true.
     */
    private double present_value = 0.0;

    private double locked_value = 0.0;
    private boolean locked = false;

    /**
     * Returned by getRequiredPropids; a subclass that overrides that method supplies its own list
     * instead.
     */
    private short[] requiredPropidArray = {
            BACnet.PROPID_OBJECT_IDENTIFIER,
            BACnet.PROPID_OBJECT_NAME,
            BACnet.PROPID_OBJECT_TYPE,
            BACnet.PROPID_PRESENT_VALUE,

            BACnet.PROPID_STATUS_FLAGS,
            BACnet.PROPID_EVENT_STATE,
            BACnet.PROPID_OUT_OF_SERVICE,
            BACnet.PROPID_UNITS
    };

    private short[] optionalPropidArray = {
            BACnet.PROPID_DESCRIPTION,
            BACnet.PROPID_LOCKED,
            BACnet.PROPID_LOCKED_VALUE
    };

    /**
     * getShortName is abstract and runs here, before subclass field initializers, so an override
     * must not depend on subclass fields.
     */
    public AnalogObject(int instance) {
        this.instance = instance;
        oh = new ObjectHelper(this,getShortName(),instance);
    }

    public void setObjectName(String name) {
        objectName = name;
    }

    public void setDescription(String val) { desc = val; }
    public abstract int getObjectType();

    @Override
    public int getObjid() {
        return BACnet.makeObjid(getObjectType(), instance);
    }
    @Override
    public String getName() { return objectName; }

    public boolean getLocked() { return locked; }

    public Double getLockedValue() { return locked_value; }

    /**
     * The lock wins: with locked true, locked_value 5.0 and present_value 20.0, this returns 5.0.
     * The boxed Double return lets subclasses report null.
     */
    public Double getPresentValue() { if (locked) return locked_value; else return present_value; }

    @Override
    public short[] getAllPropids() {
        // Required ids come first, then optional ones, through the overridable getters, so a
        // subclass's replacement list is included.
        return BACnet.concatArrays(getRequiredPropids(),getOptionalPropids());
    }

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
        // Each case writes exactly one value with tag -1; a propid with no case is rejected as
        // unknown.
        switch(propid) {
            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, objectName, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, getObjectType());
                break;
            case BACnet.PropertyId.PRESENT_VALUE:
                p.encodeReal(-1, getPresentValue().floatValue());
                break;
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, getObjid());
                break;
            case BACnet.PropertyId.UNITS:
                p.encodeEnumerated(-1, units);
                break;
            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.EVENT_STATE:
                p.encodeEnumerated(-1, event_state.ordinal());
                break;
            case BACnet.PropertyId.STATUS_FLAGS:
                p.getAsnBuffer().encodeBitString(-1, status_flags);
                break;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                p.encodeBoolean(-1, out_of_service);
                break;
            case BACnet.PROPID_LOCKED:
                p.encodeBoolean(-1,locked);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                p.encodeReal(-1,(float) locked_value);
                break;

            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null, -1, getObjid(), propid, index,
                        -1);
        }
        // Runs after the switch, so a known scalar property read with any index other than -1
        // fails with PROPERTY_IS_NOT_AN_ARRAY after its value was already written to p.
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index,
                    -1);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch(propid) {
            case BACnet.PropertyId.OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case BACnet.PropertyId.PRESENT_VALUE:
                double new_value = p.decodeReal(-1);
                // Rewriting the same number is silent. Listeners get getPresentValue(), so while
                // locked they see locked_value, not the number just written.
                if (new_value != present_value) {
                    present_value = new_value;
                    OnChange(propid,getPresentValue(),status_flags);
                }
                break;
            case BACnet.PropertyId.UNITS:
                units = p.decodeEnumerated(-1);
                break;
            case BACnet.PROPID_LOCKED:
                locked = p.decodeBoolean(-1);
                // Listeners are notified on every LOCKED write, even when the state does not
                // change, with propid 85 and the now-effective value.
                status_flags[2] = locked;
                OnChange(85,getPresentValue(),status_flags);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                locked_value = p.decodeReal(-1);
                // A new locked value only affects the reported value, and so only notifies, while
                // the lock is on.
                if (locked)
                    OnChange(85,getPresentValue(),status_flags);
                break;
            default:
                // Nothing is read from p before either throw, so a caller can still decode the
                // value itself, as decodePropertyRestore does.
                if (oh.propertySupported(propid))
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, getObjid(), propid, index,
                            -1);
                else
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            null, -1, getObjid(), propid, index,
                            -1);
        }
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index,
                    -1);
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // Analog objects have no list properties, so list additions and removals are always
        // rejected.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index,
                -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index,
                -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch(propid) {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(getObjid());
            case BACnet.PropertyId.OBJECT_NAME:
                return objectName;
            case BACnet.PropertyId.OBJECT_TYPE:
                return BACnetDebug.tsObjType(getObjectType());
            case BACnet.PropertyId.PRESENT_VALUE:
                return "" + getPresentValue();
            case BACnet.PropertyId.DESCRIPTION:
                return desc;
            case BACnet.PropertyId.UNITS:
                return "" + units;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                return  Boolean.toString(out_of_service);
            case BACnet.PropertyId.EVENT_STATE:
                return BACnetDebug.tsEventState(event_state.ordinal());
            case BACnet.PropertyId.STATUS_FLAGS:
                return "" + status_flags;
            case BACnet.PROPID_LOCKED:
                return "" + locked;
            case BACnet.PROPID_LOCKED_VALUE:
                return "" + locked_value;
            default:
                return "(unknown property)";
        }
    }


    public abstract String getShortName();

    @Override
    public void loadProperties(Properties p) {
        // The key is short name, instance and "name" joined by dots, e.g. "AO.3.name" for instance
        // 3 of an AO subclass; a missing key sets the name to "".
        objectName = p.getProperty(getShortName()+ "." + instance + "." + "name","");

    }

    /**
     * Only present value and status flags can be monitored. The status_flags array itself is
     * returned, so a caller that changes it changes this object's flags.
     */
    public Object getProperty(int property) throws CJException {
        switch (property) {

            case BACnet.PropertyId.PRESENT_VALUE:
                return getPresentValue();
            case BACnet.PropertyId.STATUS_FLAGS:
                return status_flags;

            default:
                throw new CJException("Monitoring is not support for property: " + BACnetDebug.tsPropid(property) + " ("+property+")");
        }
    }


    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
        try {
            // The ordinary write path is tried first, with no array index and no priority, so
            // writable properties restore exactly as a normal write would.
            decodeProperty(pkt, pid, -1, -1);
        }
        catch(CommException e) {
            // Refused writes fail before p is read, so the stored value is still available to
            // decode directly into the field here.
            switch (pid) {
                case 79:
                case 87:
                case 75:
                    // list of tags that we can decode for restore but not to be really used
                    break;
                case 81: { // out of service
                    out_of_service = pkt.decodeBoolean(-1);
                    break;
                }
                case 111: { // status flags
                    status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                    break;
                }

                case 28: { // description
                    desc = pkt.decodeCharacterString(-1);
                    break;
                }
                case 36: // event state
                {
                    int val = pkt.decodeEnumerated(-1);
                    // A decoded value outside 0..5 raises ArrayIndexOutOfBoundsException, which is
                    // not a CommException and propagates out of this method.
                    event_state = EventStateValues.values()[val];
                    break;
                }

                default:
                    // The value is left undecoded in pkt for unhandled ids.
                    System.out.println("Property " + pid + " not able to restore at this time.");
            }
        }
    }

    private List<IObjectChangeListener> listeners = new ArrayList<>();

    @Override
    public void registerListener(IObjectChangeListener listener) {
        // Duplicates are ignored. OnChange reaches every registered listener, so existing ones
        // also get a repeat of the current value when a new one joins.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
            OnChange(85,getPresentValue(),status_flags);
        }
    }

    @Override
    public void unregisterListener(IObjectChangeListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    protected void OnChange(int propid, Object value, boolean [] sf)
    {
        // Listeners are called synchronously in registration order; one that throws stops the rest
        // and the exception reaches whoever made the write.
        for (IObjectChangeListener l: listeners) {
            l.onChange(propid,value,sf);
        }
    }
}
