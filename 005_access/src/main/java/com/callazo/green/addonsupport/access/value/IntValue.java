package com.callazo.green.addonsupport.access.value;

/**
 * getMinimum and getMaximum give the declared range; the validator may be stricter than that
 * range.
 */
public interface IntValue extends Value {

    int getValue() throws InvalidValueException;

    int getMaximum();

    int getMinimum();

    /**
     * The return type is narrowed so callers get isValid(int) without a cast.
     */
    @Override
    IntValidator getValidator();

    /**
     * Set the value.
     * @param value new value
     * @throws InvalidValueException if the value cannot be set
     */
    void set(int value) throws InvalidValueException;

}
