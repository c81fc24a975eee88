package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Unsigned integer (0 to 2^32-1).
 */
public final class BACnetUnsigned extends BACnetAny {
    /**
     * Held as a long, because 2^32-1 does not fit an int.
     */
    private final long value;

    public BACnetUnsigned(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
