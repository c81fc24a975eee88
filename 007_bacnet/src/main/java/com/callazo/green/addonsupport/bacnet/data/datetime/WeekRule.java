package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * The week of the month a BACnetWeekNDay names: days 1-7, 8-14, 15-21, 22-28, 29-31, the last seven days of the month, or any week (BACnet's 1 to 6 and unspecified).
 */
public enum WeekRule {
    /**
     * The encoder writes ordinal + 1 for FIRST to LAST (1 to 6), so this order is the wire order.
     */
    FIRST, SECOND, THIRD, FOURTH, FIFTH, LAST, ANY;

    /** True when the day (1-31) of a month of the given length lies in this week. */
    public boolean matches(int day, int monthLength) {
        switch (this) {
            case ANY: return true;
            // For a 31-day month this covers days 25-31; for 28 days, days 22-28.
            case LAST: return day > monthLength - 7;
            // FIRST to FIFTH by ordinals 0 to 4. Day 29 gives (29-1)/7 = 4, which is FIFTH.
            default: return (day - 1) / 7 == ordinal();
        }
    }
}
