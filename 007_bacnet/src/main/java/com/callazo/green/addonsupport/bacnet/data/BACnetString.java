package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet CharacterString (sent as UTF-8).
 */
public final class BACnetString extends BACnetAny {
    /**
     * parts() holds the String itself, so equal text gives equal parts.
     */
    private final String value;

    public BACnetString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @NotNull
    @Override
    Object[] parts() {
        return new Object[]{value};
    }
}
