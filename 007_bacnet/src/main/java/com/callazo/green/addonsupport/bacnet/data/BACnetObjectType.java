package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetObjectType: the enumerated number of an object type (0 analog-input, 8 device ...).
 */
public final class BACnetObjectType extends BACnetAny {
    /**
     * Any int is accepted; the value need not match an ObjectType constant.
     */
    private final int value;

    public BACnetObjectType(int value) {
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
