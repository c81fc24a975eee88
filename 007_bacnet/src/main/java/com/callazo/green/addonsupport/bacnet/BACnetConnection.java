package com.callazo.green.addonsupport.bacnet;

/**
 * A connection to a BACnet network, through which an add-on reaches devices.
 */
public interface BACnetConnection {
}
