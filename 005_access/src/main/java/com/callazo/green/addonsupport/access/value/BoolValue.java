package com.callazo.green.addonsupport.access.value;

/**
 * getValue throws InvalidValueException when no valid value can be read.
 */
public interface BoolValue extends Value {
    boolean getValue() throws InvalidValueException;

    /**
     * Set the value.
     * @param value new value
     * @throws InvalidValueException if the value cannot be set
     */
    void set(boolean value) throws InvalidValueException;
}
