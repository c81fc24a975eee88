package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetTimeValue: the value a schedule takes from a time of day on.
 */
public final class BACnetTimeValue extends BACnetAny {
    @NotNull private final BACnetTime time;
    /**
     * Encoded through anyPrimitive, so it must be one of the classes primitiveTypeOf knows, or
     * encoding fails.
     */
    @NotNull private final BACnetAny value;

    public BACnetTimeValue(@NotNull BACnetTime time, @NotNull BACnetAny value) {
        this.time = time;
        this.value = value;
    }

    @NotNull public BACnetTime getTime() { return time; }
    @NotNull public BACnetAny getValue() { return value; }

    @Override
    Object[] parts() {
        return new Object[]{time, value};
    }
}
