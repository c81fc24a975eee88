package com.callazo.green.addonsupport.access.value;

/**
 * getMinimum and getMaximum give the declared range; the validator may be stricter than that
 * range.
 */
public interface FloatValue extends Value {

    float getValue() throws InvalidValueException;

    float getMaximum();

    float getMinimum();

    /**
     * Set the value.
     * @param value new value
     * @throws InvalidValueException if the value cannot be set
     */
    void set(float value) throws InvalidValueException;

    /**
     * The return type is narrowed so callers get isValid(float) without a cast.
     */
    @Override
    FloatValidator getValidator();
}
