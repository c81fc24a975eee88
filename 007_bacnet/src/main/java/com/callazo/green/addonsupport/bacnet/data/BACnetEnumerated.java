package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet Enumerated value of no particular enumeration.
 */
public final class BACnetEnumerated extends BACnetAny {
    /**
     * anyPrimitive reads back every Enumerated application tag as this class. So BACnetObjectType,
     * BACnetPropertyIdentifier and BACnetReliability values come back as this class too.
     */
    private final int value;

    public BACnetEnumerated(int value) {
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
