/*
 * Commandable binary output. Its present value is the first filled slot of a 16-slot priority
 * array, or relinquish_default when every slot is empty, unless the inherited lock overrides it. A
 * present-value write fills or clears the one slot chosen by the write priority, and listeners are
 * told only when the effective value changes. The priority array and relinquish default are
 * handled here, and every other property is passed to BinaryObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Objects;

public class BinaryOutputObject extends BinaryObject {
    // relinquish_default is used as the present value when no priority array values are present
    Integer relinquish_default = 0;
    /**
     * Slot 0 holds priority 1, the highest, and null means relinquished. The array length, 16, is
     * the count reported for index 0 and the range checked on reads and writes.
     */
    Integer priority_array[] = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    public BinaryOutputObject(int instance) {
        super(instance);
        setDescription("binary-output");
    }

    @Override
    public int getObjectType() {
        // Object type 4, combined with the instance by getObjid.
        return 4;
    }

    public String getDescription()
    {
        return "binary-output";
    }

    @Override
    public String getShortName()
    {
        return "BO";
    }

    /**
     * Hides the base class list so that getAllPropids also reports PRIORITY_ARRAY and
     * RELINQUISH_DEFAULT; the optional list still comes from BinaryObject.
     */
    private short requiredPropidArray [] = {BACnet.PROPID_OBJECT_IDENTIFIER, BACnet.PROPID_OBJECT_NAME, BACnet.PROPID_OBJECT_TYPE, BACnet.PROPID_PRESENT_VALUE, BACnet.PROPID_STATUS_FLAGS, BACnet.PROPID_EVENT_STATE, BACnet.PROPID_OUT_OF_SERVICE, BACnet.PROPID_PRIORITY_ARRAY, BACnet.PROPID_RELINQUISH_DEFAULT, BACnet.PROPID_POLARITY};

    @Override
    public short[] getRequiredPropids() {
        return requiredPropidArray;
    }
    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case BACnet.PropertyId.PRIORITY_ARRAY:
                // Index 0 gives the element count, -1 the whole array with null for empty slots,
                // and 1 to 16 a single slot; e.g. index 3 reads priority_array[2].
                if (index == 0) {
                    p.encodeUnsigned(-1, 16);
                } else if (index == -1) {
                    for(Integer v:priority_array) {
                        if(v==null)
                            p.encodeNull(-1);
                        else
                            p.encodeEnumerated(-1,v);
                    }
                }
                else {
                    if (index < 1 || index > priority_array.length) {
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
                    Integer v = priority_array[index-1]; // BACnet array index is 1 based
                    if(v==null)
                        p.encodeNull(-1);
                    else
                        p.encodeEnumerated(-1,v);
                }
                // Returns rather than breaking, so the base class index check, which refuses any
                // index, is never applied to this array property.
                return;
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                if(relinquish_default==null)
                    p.encodeNull(-1);
                else
                    p.encodeEnumerated(-1,relinquish_default);
                return;
            case BACnet.PropertyId.PRESENT_VALUE:
                if(getPresentValue()==null)
                    p.encodeNull(-1);
                else
                    p.encodeEnumerated(-1, getPresentValue());
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public Integer getPresentValue(){
        // Lock first, then the first non-null slot from priority 1 down, then relinquish_default.
        // Example: slot 8 = 1 and slot 16 = 0 give 1; clearing slot 8 gives 0; clearing both gives
        // relinquish_default.
        if(getLocked())
            return getLockedValue();
        for(Integer v:priority_array)
            if(v!=null)
                return v;
        return relinquish_default;
    }
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch ( propid ) {
            case BACnet.PropertyId.PRESENT_VALUE: {
                    // A write without a priority goes to the lowest priority, slot 16. Anything
                    // outside 1 to 16 is refused as write access denied.
                    if(priority==-1)
                        priority=16;
                    if (priority < 1 || priority > priority_array.length) {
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
                    }
                    Integer pv=null;
                    // A null-tagged value relinquishes the slot by storing null there, letting
                    // lower priorities or relinquish_default show through.
                    if (p.isTagType((byte) BACnet.DATATYPE_NULL)) // look for null encoded entries
                        p.decodeNull(-1);
                    else {
                        pv = p.decodeEnumerated(-1);
                    }
                    // Objects.equals is used because both values are Integer and may be null.
                    // Example: relinquish_default 0, all slots empty, write 1 at priority 16: 0
                    // becomes 1 and listeners are told. Writing 1 again at priority 8 leaves the
                    // effective value at 1 and sends nothing.
                    Integer old_value = getPresentValue();
                    priority_array[priority-1] = pv;
                    if (!Objects.equals(old_value, getPresentValue()))
                        OnChange(85, getPresentValue(), status_flags);
                    return;
                }
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                // A null-tagged value is consumed but leaves relinquish_default unchanged. No
                // listener is told on this path.
                if (p.isTagType((byte) BACnet.DATATYPE_NULL)) // look for null encoded entries
                    p.decodeNull(-1);
                else {
                    relinquish_default = p.decodeEnumerated(-1);
                }
                return;
            default:
                super.decodeProperty(p, propid, index, priority);
                return;
        }
    }
}
