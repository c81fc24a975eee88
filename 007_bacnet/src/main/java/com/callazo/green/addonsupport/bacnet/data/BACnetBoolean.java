package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Boolean.
 */
public final class BACnetBoolean extends BACnetAny {
    private final boolean value;

    public BACnetBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        // Two Booleans are equal exactly when their values are the same.
        return new Object[]{value};
    }
}
