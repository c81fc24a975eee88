package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How a date rule matches the month: one given month, any month, or the odd or even months (BACnet's 13 and 14).
 */
public enum MonthRule {
    /**
     * The wire octets 13 and 14 come from explicit switches, not from ordinals.
     */
    SPECIFIC, ANY, ODD, EVEN
}
