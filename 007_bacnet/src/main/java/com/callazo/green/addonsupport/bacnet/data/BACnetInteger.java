package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet signed Integer.
 */
public final class BACnetInteger extends BACnetAny {
    /**
     * Signed, and limited to the Java int range.
     */
    private final int value;

    public BACnetInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
