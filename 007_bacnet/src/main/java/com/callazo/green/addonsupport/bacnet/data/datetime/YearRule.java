package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How a date rule matches the year: one given year, or any year (BACnet's unspecified year).
 */
public enum YearRule {
    /**
     * Under ANY the year int is ignored, and decoded rules carry 0 there.
     */
    SPECIFIC, ANY
}
