package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * The months of the year, in order (January is month 1).
 */
public enum Month {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

    /** The month's number, 1 to 12, as BACnet and java.time count it. */
    public int getNumber() {
        // Depends on declaration order. ISimpleDateFactoryImpl and the BACnet octet readers index
        // values() by month number minus 1.
        return ordinal() + 1;
    }
}
