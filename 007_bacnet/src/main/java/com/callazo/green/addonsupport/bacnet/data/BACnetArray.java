package com.callazo.green.addonsupport.bacnet.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetArray (ordered, indexed from 1; index 0 is its length) of values of one type.
 */
public final class BACnetArray<P extends BACnetAny> extends BACnetAny {
    @NotNull private final List<P> elements;

    public BACnetArray(@NotNull List<P> elements) {
        // Copied and made unmodifiable, so later changes to the caller's list alter neither this
        // value nor its hash code.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    @NotNull public List<P> getElements() { return elements; }

    @Override
    Object[] parts() {
        return elements.toArray();
    }
}
