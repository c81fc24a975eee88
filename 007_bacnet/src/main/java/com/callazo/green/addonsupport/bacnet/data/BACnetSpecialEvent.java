package com.callazo.green.addonsupport.bacnet.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetSpecialEvent: a period (a calendar entry, or a reference to a Calendar object), the
 * time-values that apply in it, and the event's priority (1 highest to 16).
 */
public final class BACnetSpecialEvent extends BACnetAny {
    /**
     * Only a BACnetCalendarEntry or a BACnetObjectIdentifier can reach here, because the
     * constructor taking any BACnetAny is private. The encoder's else branch casts on that basis.
     */
    @NotNull private final BACnetAny period;
    @NotNull private final List<BACnetTimeValue> timeValues;
    private final int priority;

    public BACnetSpecialEvent(@NotNull BACnetCalendarEntry entry, @NotNull List<BACnetTimeValue> timeValues, int priority) {
        this((BACnetAny) entry, timeValues, priority);
    }

    public BACnetSpecialEvent(@NotNull BACnetObjectIdentifier calendarReference, @NotNull List<BACnetTimeValue> timeValues, int priority) {
        this((BACnetAny) calendarReference, timeValues, priority);
    }

    private BACnetSpecialEvent(@NotNull BACnetAny period, @NotNull List<BACnetTimeValue> timeValues, int priority) {
        // A decoded priority outside 1 to 16 fails here, and the property type reports it as an
        // EncodeDecodeException.
        if (priority < 1 || priority > 16)
            throw new IllegalArgumentException("Priority must be 1 to 16: " + priority);
        this.period = period;
        this.timeValues = Collections.unmodifiableList(new ArrayList<>(timeValues));
        this.priority = priority;
    }

    /** A BACnetCalendarEntry or the BACnetObjectIdentifier of a Calendar object. */
    @NotNull public BACnetAny getPeriod() { return period; }
    @NotNull public List<BACnetTimeValue> getTimeValues() { return timeValues; }
    public int getPriority() { return priority; }

    @Override
    Object[] parts() {
        return new Object[]{period, timeValues.toArray(), priority};
    }
}
