/*
 * References a property of an object, optionally one array element and a device. It is encoded and
 * decoded with context tags 0 to 3, following the sequence in the comment below, and the array
 * index and device id are optional on the wire.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;

public class BACnetDeviceObjectPropertyReference {

    int objid;
    int propid;
    int array_index = -1;
    // device object type with wildcard instance
    int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, -1);

    public BACnetDeviceObjectPropertyReference() {
    }

    /**
     * Pass -1 as index to reference the whole property; encodeProperty then leaves out tag 2.
     */
    public BACnetDeviceObjectPropertyReference(int objid, int propid, int index, int devid) {
        this.objid = objid;
        this.propid = propid;
        this.array_index = index;
        this.devid = devid;
    }

    public int getObjectId() {
        return objid;
    }

    public int getPropertyId() {
        return propid;
    }

    public int getDeviceId() {
        return devid;
    }

/*
BACnetDeviceObjectPropertyReference ::= SEQUENCE {
    objectIdentifier [0] BACnetObjectIdentifier,
    propertyIdentifier [1] BACnetPropertyIdentifier,
    propertyArrayIndex [2] Unsigned OPTIONAL, -- used only with array datatype -- if omitted with an array the entire -- array is referenced
    deviceIdentifier [3] BACnetObjectIdentifier OPTIONAL
}
*/

    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeObjectId(0, objid);
        buf.encodeEnumerated(1, propid);
        if (array_index != -1) {
            buf.encodeUnsigned(2, array_index);
        }
        if (devid != -1 || BACnet.getObjidInstance(devid) != -1) {
            buf.encodeObjectId(3, devid);
        }
    }

    /**
     * Tags 0 and 1 are required. Tags 2 and 3 are read only when present, so on a reused object a
     * missing optional tag leaves the earlier array_index or devid in place.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException {
        objid = buf.decodeObjectId(0);
        propid = buf.decodeEnumerated(1);
        if (buf.isContext(2)) {
            array_index = buf.decodeUnsigned(2);
        }
        if (buf.isContext(3)) {
            devid = buf.decodeObjectId(3);
        }
    }
}
