package com.callazo.green.addonsupport.bacnet.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnetList (SEQUENCE OF, unordered for the protocol) of values of one type.
 */
public final class BACnetList<P extends BACnetAny> extends BACnetAny {
    @NotNull private final List<P> elements;

    public BACnetList(@NotNull List<P> elements) {
        // The list is copied and then wrapped. Later changes to the caller's list do not show
        // here, and getElements cannot be modified.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    @NotNull public List<P> getElements() { return elements; }

    @Override
    Object[] parts() {
        // Elements keep the given order, although the protocol treats the list as unordered.
        return elements.toArray();
    }
}
