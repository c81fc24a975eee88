/*
 * Extends the analog object into a commandable output: present value comes from a 16-slot priority
 * array, with relinquish_default as fallback when every slot is empty, and the inherited lock
 * still overriding both. Writes to present value fill the slot chosen by the write priority, or
 * empty it with a null, and listeners are told only when the effective value changes.
 * Priority-array reads support the whole array, its length or one element; all other properties
 * fall through to AnalogObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Objects;

public class AnalogOutputObject extends AnalogObject {

    /**
     * Reported when every priority slot is null; a null write leaves it unchanged.
     */
    Double relinquish_default = 99.0;
    /**
     * Element 0 holds priority 1, the highest; element 15 holds priority 16.
     */
    Double[] priority_array = {null , null , null , null , null , null , null , null , null , null , null , null , null , null , null , null };

    public AnalogOutputObject(int instance) {
        super(instance);
        setDescription("analog-output");
    }

    /**
     * Adds the priority array and relinquish default to the inherited required list; optional ids
     * still come from AnalogObject.
     */
    private short[] requiredPropidArray = {
            BACnet.PROPID_OBJECT_IDENTIFIER,
            BACnet.PROPID_OBJECT_NAME,
            BACnet.PROPID_OBJECT_TYPE,
            BACnet.PROPID_PRESENT_VALUE,

            BACnet.PROPID_STATUS_FLAGS,
            BACnet.PROPID_EVENT_STATE,
            BACnet.PROPID_OUT_OF_SERVICE,

            BACnet.PROPID_PRIORITY_ARRAY,
            BACnet.PROPID_RELINQUISH_DEFAULT,

            BACnet.PROPID_UNITS
    };

    @Override
    public short[] getRequiredPropids() {
        return requiredPropidArray;
    }

    @Override
    public int getObjectType() {return 1; }
    @Override
    public String getShortName() { return "AO"; }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        Double v;
        switch(propid) {

            case BACnet.PropertyId.PRESENT_VALUE:
                if (getPresentValue() == null) {
                    p.encodeNull(-1);
                } else {
                    p.encodeReal(-1, getPresentValue().floatValue());
                }
                break;
            case BACnet.PropertyId.PRIORITY_ARRAY:
                // Index 0 returns the array length 16, -1 encodes all 16 entries in order with
                // NULL for empty slots, and 1..16 selects one entry.
                if (index == 0) {
                    p.encodeUnsigned(-1,16);
                    break;
                }
                else if (index == -1) {
                    for (Double o : priority_array) {
                        if (o == null)
                            p.encodeNull(-1);
                        else
                            p.encodeReal(-1, o.floatValue());
                    }
                    break;
                } else {
                    if (index < 1 || index > priority_array.length)
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                null, -1, getObjid(), propid, index,
                                -1);
                    v = priority_array[index-1];
                    if (v == null) {
                        p.encodeNull(-1);
                    } else {
                        p.encodeReal(-1,v.floatValue());
                    }
                    break;
                }
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                if (relinquish_default == null)
                    p.encodeNull(-1);
                else
                    p.encodeReal(-1, relinquish_default.floatValue());
                break;
            default:
                super.encodeProperty(p,propid,index);
        }


    }

    @Override
    public Double getPresentValue()
    {
        if (getLocked())
            return getLockedValue();

        // The first non-null slot wins: with slot 8 at 50.0 and slot 16 at 20.0 the result is
        // 50.0; with all slots null it is relinquish_default, 99.0 unless changed.
        for (Double v: priority_array)
        {
            if (v != null)
                return v;
        }
        return relinquish_default;
    }


    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch(propid) {
            case BACnet.PropertyId.PRESENT_VALUE: {
                // A write without a priority goes to the lowest priority, 16; anything outside
                // 1..16 is refused before p is read.
                if (priority == -1)
                    priority = 16;

                if (priority < 1 || priority > priority_array.length)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, getObjid(), propid, index,
                            -1);

                Double pv = null;

                // tag type 0 is a null value
                if (p.isTagType((byte) BACnet.DATATYPE_NULL)) {
                    p.decodeNull(-1);
                } else {
                    pv = new Double(p.decodeReal(-1));
                }

                // The old and new effective values are compared with Objects.equals, which handles
                // null; e.g. relinquishing the only filled slot, 20.0 at priority 16, changes the
                // value to 99.0 and notifies.
                Double old_value = getPresentValue();
                priority_array[priority-1] = pv;
                if (!Objects.equals(old_value, getPresentValue()))
                    OnChange(propid, getPresentValue(), status_flags);

                break;
            }
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                if (p.isTagType((byte) BACnet.DATATYPE_NULL)) {
                    p.decodeNull(-1);
                } else {
                    relinquish_default = new Double(p.decodeReal(-1));
                }
                break;
            default:
                super.decodeProperty(p,propid,index,priority);
        }
    }
}
