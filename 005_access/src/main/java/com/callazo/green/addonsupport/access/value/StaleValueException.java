package com.callazo.green.addonsupport.access.value;

/**
 * To be used when a write fails because the value being written is no longer current. For example, when doing a
 * batch update, some of the values may have changed since the Value objects were obtained.
 */
public class StaleValueException extends InvalidValueException {
    /**
     * The null list makes the message the only error.
     */
    public StaleValueException(String message) {
        super(message, null);
    }

    /**
     * The null list makes the message the only error, with the cause kept.
     */
    public StaleValueException(String message, Throwable cause) {
        super(message, null, cause);
    }
}
