package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.Properties;

/**
 * Implemented by objects whose key property values are written to and rebuilt from a Properties
 * store.
 */
public interface ISaveRestoreObject {

    /**
     * takes this objects property values and saves the important key properties (ie. object_name, description...)
     * to storage
     * @param propertyProps the Properties that contains key properties
     */
    void saveObject(Properties propertyProps);

    /**
     * restores the valued type properties values of this object when the properties were save the properties and
     * values are read from the storage
     * @param properties the Properties containing the keys/values of saved properties for this object
     */
    void restoreObject(Properties properties);

    /**
     * decodes a property from the packet while restoring this object
     */
    void decodePropertyRestore( BACnetPacket packet, int first ) throws CommException;
}
