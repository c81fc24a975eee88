package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Double.
 */
public final class BACnetDouble extends BACnetAny {
    /**
     * Eight-octet IEEE 754 value. parts() boxes it as a Double, where BACnetReal boxes a Float.
     */
    private final double value;

    public BACnetDouble(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
