package com.callazo.green.comm.bacnet.protocol;

import java.util.Properties;

/**
 * A local BACnet object that a device spec can build from its settings: besides the packet
 * coding of IBACnetObject it takes its initial property values from a Properties store.
 */
public interface BACnetObjectEx extends IBACnetObject
{
    /**
     * Sets this object's property values from the keys that name its type and instance.
     */
    void loadProperties(Properties p);
}
