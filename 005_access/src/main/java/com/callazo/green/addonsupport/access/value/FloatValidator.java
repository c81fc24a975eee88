package com.callazo.green.addonsupport.access.value;

/**
 * Narrows Validator for float values, so callers can check without formatting to a string.
 */
public interface FloatValidator extends Validator {
    /**
     * Is the float an acceptable value? A min/max range is a common example, but a validator may impose a more
     * complicated set of values.
     * @param value desired value
     * @return true if this would be an acceptable value and a {@link FloatValue#set(float)} would not throw an
     * exception, false if it would
     */
    boolean isValid(float value);
}
