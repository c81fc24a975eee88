package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How a date rule matches the day of the month: one given day, any day, the last day of the month, or the odd or even days (BACnet's 32, 33 and 34).
 */
public enum DayRule {
    /**
     * These map to wire octets through explicit switches, not through ordinals.
     */
    SPECIFIC, ANY, LAST, ODD, EVEN
}
