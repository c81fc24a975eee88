/*
 * Builds a BACnet multistate-output object (type 14) on top of MSObject by adding a 16-slot
 * priority array and a relinquish default. The present value is resolved from the locked value,
 * then from the highest-priority non-null slot, then from the relinquish default. A present-value
 * write fills or clears one slot, using priority 16 when none is given, and notifies listeners
 * only if the resolved value changes. Every other property goes to MSObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Objects;

public class MSOutputObject extends MSObject {

    public MSOutputObject(int instance)
    {
        super(instance);
        // Default description; a restore can replace it.
        this.setDescription("multistate-output");
    }

    @Override
    public int getObjectType()
    { return 14; }

    @Override
    public String getShortName() {
        return "MSO";
    }

    /**
     * Used when every priority slot is null. Writing null decodes the tag but keeps the previous
     * default.
     */
    Integer relinquish_default = 0;

    /**
     * Slot 0 holds priority 1, the highest priority; a null slot means nothing is commanded at
     * that level.
     */
    Integer[] priority_array = {null, null, null, null, null, null,
                                null, null, null, null, null, null,
                                null, null, null, null};

    // object-identifier, object-name, object-type, present-value, status-flags,
    // event-state, out-of-service, priority-array, relinquish-default, number-of-states
    private short[] requiredPropidArray = {
            BACnet.PropertyId.OBJECT_IDENTIFIER,
            BACnet.PropertyId.OBJECT_NAME,
            BACnet.PropertyId.OBJECT_TYPE,
            BACnet.PropertyId.PRESENT_VALUE,
            BACnet.PropertyId.STATUS_FLAGS,
            BACnet.PropertyId.EVENT_STATE,
            BACnet.PropertyId.OUT_OF_SERVICE,
            BACnet.PropertyId.PRIORITY_ARRAY,
            BACnet.PropertyId.RELINQUISH_DEFAULT,
            BACnet.PropertyId.NUMBER_OF_STATES};

    @Override
    public short[] getRequiredPropids() {
        // This shadows MSObject's list, so getAllPropids also reports priority-array and
        // relinquish-default.
        return this.requiredPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // These three properties are encoded here before the alarm helper or MSObject sees them.
        switch (propid)
        {
            case BACnet.PropertyId.PRESENT_VALUE:
                if (this.getPresentValue() == null)
                    p.encodeNull(-1);
                else
                    p.encodeUnsigned(-1, this.getPresentValue());
                break;
            case BACnet.PropertyId.PRIORITY_ARRAY:
                // Uses the same array rules as state-text: index 0 gives 16, -1 gives all slots
                // with null for empty ones, and index 3 gives priority_array[2].
                if (index == 0)
                    p.encodeUnsigned(-1, priority_array.length);
                else if (index == -1) {
                    for (Integer v : priority_array) {
                        if (v == null)
                            p.encodeNull(-1);
                        else
                            p.encodeUnsigned(-1, v);
                    }
                } else {
                    if (index < 1 || index > priority_array.length)
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    Integer v = priority_array[index-1];
                    if (v == null)
                        p.encodeNull(-1);
                    else
                        p.encodeUnsigned(-1, v);
                }
                break;
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                if (this.relinquish_default == null)
                    p.encodeNull(-1);
                else
                    p.encodeUnsigned(-1, this.relinquish_default);
                break;
            default:
                super.encodeProperty(p, propid, index);
                break;
        }
    }

    @Override
    public Integer getPresentValue() {
        // For example, if slot 8 holds 2 and slot 16 holds 1, the result is 2; if every slot is
        // empty, the result is relinquish_default.
        if (getLocked())
            return getLockedValue();
        for (Integer v : priority_array)
            if (v != null) return v;
        return relinquish_default;
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid)
        {
            case BACnet.PropertyId.PRESENT_VALUE:
                // No priority, which includes the restore path, means priority 16. Any other value
                // must lie between 1 and 16 to index the array.
                if (priority == -1)
                    priority = 16;

                Integer pv = null;

                // a null tag relinquishes the slot at this priority
                if (p.isTagType((byte) BACnet.DATATYPE_NULL))
                    p.decodeNull(-1);
                else
                    pv = p.decodeUnsigned(-1);
                // Compares the resolved value before and after the write. For example, writing 5
                // at priority 10 while priority 8 holds 2 stores the 5 but does not notify
                // listeners.
                Integer old_value = getPresentValue();
                priority_array[priority-1] = pv;
                if (!Objects.equals(old_value, getPresentValue()))
                    OnChange(85, getPresentValue(), getStatusFlags());
                break;
            case BACnet.PropertyId.RELINQUISH_DEFAULT:
                if (p.isTagType((byte) BACnet.DATATYPE_NULL))
                    p.decodeNull(-1);
                else
                    relinquish_default = p.decodeUnsigned(-1);
                break;
            default:
                super.decodeProperty(p, propid, index, priority);
                break;
        }
    }
}
