package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetDateTime: a date and a time.
 */
public final class BACnetDateTime extends BACnetAny {
    @NotNull private final BACnetDate date;
    @NotNull private final BACnetTime time;

    public BACnetDateTime(@NotNull BACnetDate date, @NotNull BACnetTime time) {
        this.date = date;
        this.time = time;
    }

    @NotNull public BACnetDate getDate() { return date; }
    @NotNull public BACnetTime getTime() { return time; }

    @Override
    Object[] parts() {
        // Equal only when both the date and the time are equal.
        return new Object[]{date, time};
    }
}
