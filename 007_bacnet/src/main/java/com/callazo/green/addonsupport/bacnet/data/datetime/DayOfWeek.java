package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * The days of the week, in BACnet's order (Monday is day 1).
 */
public enum DayOfWeek {
    /**
     * Order matters: ordinal + 1 is both the wire octet and the java.time day number.
     */
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
