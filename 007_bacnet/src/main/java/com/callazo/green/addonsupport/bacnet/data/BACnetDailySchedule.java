package com.callazo.green.addonsupport.bacnet.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetDailySchedule: the time-values of one day of a weekly schedule.
 */
public final class BACnetDailySchedule extends BACnetAny {
    @NotNull private final List<BACnetTimeValue> daySchedule;

    public BACnetDailySchedule(@NotNull List<BACnetTimeValue> daySchedule) {
        // A copy that is unmodifiable, so the schedule cannot change after construction.
        this.daySchedule = Collections.unmodifiableList(new ArrayList<>(daySchedule));
    }

    @NotNull public List<BACnetTimeValue> getDaySchedule() { return daySchedule; }

    @Override
    Object[] parts() {
        // Equal when the same time-values appear in the same order; two empty days are equal.
        return daySchedule.toArray();
    }
}
