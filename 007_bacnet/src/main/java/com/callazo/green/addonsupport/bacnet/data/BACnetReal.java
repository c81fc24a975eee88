package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Real (single precision).
 */
public final class BACnetReal extends BACnetAny {
    /**
     * Four-octet single precision; parts() boxes it as a Float.
     */
    private final float value;

    public BACnetReal(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
