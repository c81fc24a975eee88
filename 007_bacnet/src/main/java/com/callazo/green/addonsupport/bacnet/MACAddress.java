package com.callazo.green.addonsupport.bacnet;

/**
 * The MAC address of a BACnet device on its data link (BACnet/IP, Ethernet, ARCNET, MS/TP).
 */
public interface MACAddress {
}
