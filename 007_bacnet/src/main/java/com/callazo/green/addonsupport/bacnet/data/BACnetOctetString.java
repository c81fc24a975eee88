package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet OctetString.
 */
public final class BACnetOctetString extends BACnetAny {
    /**
     * The whole array is encoded, and its length is taken from the array itself.
     */
    private final byte[] value;

    public BACnetOctetString(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
