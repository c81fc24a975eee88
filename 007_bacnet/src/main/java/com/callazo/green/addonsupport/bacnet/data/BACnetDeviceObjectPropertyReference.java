package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BACnetDeviceObjectPropertyReference: object, property, optional array index and optional device.
 */
public final class BACnetDeviceObjectPropertyReference extends BACnetAny {
    @NotNull private final BACnetObjectIdentifier objectIdentifier;
    private final int propertyIdentifier;
    /**
     * Null means no array index is given.
     */
    @Nullable private final Integer arrayIndex;
    /**
     * Null means no device is given.
     */
    @Nullable private final BACnetObjectIdentifier deviceIdentifier;

    public BACnetDeviceObjectPropertyReference(@NotNull BACnetObjectIdentifier objectIdentifier, int propertyIdentifier,
                                               @Nullable Integer arrayIndex, @Nullable BACnetObjectIdentifier deviceIdentifier) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.arrayIndex = arrayIndex;
        this.deviceIdentifier = deviceIdentifier;
    }

    @NotNull public BACnetObjectIdentifier getObjectIdentifier() { return objectIdentifier; }
    public int getPropertyIdentifier() { return propertyIdentifier; }
    @Nullable public Integer getArrayIndex() { return arrayIndex; }
    @Nullable public BACnetObjectIdentifier getDeviceIdentifier() { return deviceIdentifier; }

    @Override
    Object[] parts() {
        // A null part is compared like any other, so a reference without an array index never
        // equals one with index 0. The same holds for the device.
        return new Object[]{objectIdentifier, propertyIdentifier, arrayIndex, deviceIdentifier};
    }
}
