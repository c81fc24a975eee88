package com.callazo.green.addonsupport.access.collector;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

/**
 * Provides access to an input referenced by an aspect such as an <code>AnalogCollector</code>.
 * An input may or may not be resolvable as a <code>Location</code>. To test this, call
 * {@link #hasResolvableLocation()}. If that returns true, then {@link #getResolvedLocation()} can be used.
 * In any case, the raw address can be retrieved by calling {@link #getAddress()}.
 */
public interface InputLocation {

    /**
     * Gets the raw address of this location.
     * @return the raw address
     */
    String getAddress();

    /**
     * Returns whether or not this input can be resolved as a
     * <code>Location</code> object. If false, then {@link #getAddress()} may be called to return a
     * string representation.
     * @return true if this input can be resolved as a <code>Location</code> object or false otherwise.
     */
    boolean hasResolvableLocation();

    /**
     * Gets this input as a resolved <code>Location</code>. You can only call this is if {@link #hasResolvableLocation()}
     * has returned true.
     * @return the <code>Location</code> represented by this input
     * @throws InvalidValueException if the location cannot be resolved
     */
    Location getResolvedLocation() throws InvalidValueException;
}
