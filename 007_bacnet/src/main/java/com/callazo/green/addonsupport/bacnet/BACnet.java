package com.callazo.green.addonsupport.bacnet;

/**
 * An add-on's entry to BACnet.
 */
public abstract class BACnet {
}
