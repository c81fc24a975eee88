package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetPropertyIdentifier: the enumerated number of a property (85 present-value ...).
 */
public final class BACnetPropertyIdentifier extends BACnetAny {
    /**
     * Written and read as an Enumerated, like BACnetObjectType and BACnetReliability; only the
     * class tells them apart.
     */
    private final int value;

    public BACnetPropertyIdentifier(int value) {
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
