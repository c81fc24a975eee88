package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet BitString, bit 0 first.
 */
public final class BACnetBitString extends BACnetAny {
    private final boolean[] value;

    public BACnetBitString(boolean[] value) {
        // The array is not copied; changing it afterwards changes this value's equality and hash
        // code.
        this.value = value;
    }

    public boolean[] getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        // Wrapped so that deepEquals compares the bits by content.
        return new Object[]{value};
    }
}
