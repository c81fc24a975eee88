package com.callazo.green.addonsupport.bacnet;

/**
 * A BACnet device on a network.
 */
public interface BACnetDevice {
}
