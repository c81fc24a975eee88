package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetReliability: the enumerated reliability (0 no-fault-detected, 1 no-sensor ...).
 */
public final class BACnetReliability extends BACnetAny {
    /**
     * Any int is accepted, including numbers beyond those listed in the class comment.
     */
    private final int value;

    public BACnetReliability(int value) {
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
