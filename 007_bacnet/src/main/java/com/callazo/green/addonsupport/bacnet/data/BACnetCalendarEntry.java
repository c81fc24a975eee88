package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetCalendarEntry: the choice of a date (context 0), a date range (1) or a week-n-day (2).
 */
public final class BACnetCalendarEntry extends BACnetAny {
    @NotNull private final BACnetAny entry;

    /**
     * One constructor per choice, so the entry is always one of the three types.
     */
    public BACnetCalendarEntry(@NotNull BACnetDate date) { this.entry = date; }
    public BACnetCalendarEntry(@NotNull BACnetDateRange range) { this.entry = range; }
    public BACnetCalendarEntry(@NotNull BACnetWeekNDay weekNDay) { this.entry = weekNDay; }

    /** The chosen entry: a BACnetDate, BACnetDateRange or BACnetWeekNDay. */
    @NotNull public BACnetAny getEntry() { return entry; }

    @Override
    Object[] parts() {
        // Entries of different choices never compare equal because their classes differ.
        return new Object[]{entry};
    }
}
