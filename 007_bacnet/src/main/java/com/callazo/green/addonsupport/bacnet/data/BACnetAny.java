package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

/**
 * Root of the BACnet data types: a value a property holds. Two values are equal when they are of
 * the same type and their parts are equal.
 */
public abstract class BACnetAny {
    /**
     * Package-private, so only the data types of this package can extend it.
     */
    BACnetAny() {
    }

    /** The parts that make up the value, in encoding order. */
    abstract Object[] parts();

    @Override
    public boolean equals(Object o) {
        // Exact class equality keeps different types with equal parts unequal. deepEquals compares
        // array parts, such as bit strings, by content.
        return o != null && o.getClass() == getClass() && Arrays.deepEquals(parts(), ((BACnetAny) o).parts());
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + Arrays.deepHashCode(parts());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.deepToString(parts());
    }
}
