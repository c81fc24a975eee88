package com.callazo.green.addonsupport.access.value;

/**
 * Narrows Validator for int values, so callers can check without formatting to a string.
 */
public interface IntValidator extends Validator {
    /**
     * Is the integer an acceptable value? A min/max range is a common example, but a validator may impose a more
     * complicated set of values.
     * @param value desired value
     * @return true if this would be an acceptable value and a {@link IntValue#set(int)} would not throw an
     * exception, false if it would
     */
    boolean isValid(int value);
}
