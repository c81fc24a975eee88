package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetDateRange: first and last date, both included.
 */
public final class BACnetDateRange extends BACnetAny {
    @NotNull private final BACnetDate startDate;
    @NotNull private final BACnetDate endDate;

    public BACnetDateRange(@NotNull BACnetDate startDate, @NotNull BACnetDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @NotNull public BACnetDate getStartDate() { return startDate; }
    @NotNull public BACnetDate getEndDate() { return endDate; }

    @Override
    Object[] parts() {
        // Order matters: a range with its dates swapped is a different value.
        return new Object[]{startDate, endDate};
    }
}
