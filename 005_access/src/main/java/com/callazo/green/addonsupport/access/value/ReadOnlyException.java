package com.callazo.green.addonsupport.access.value;

/**
 * Exception for attempts to write to a Value that is read-only.
 */
public class ReadOnlyException extends InvalidValueException {
    public ReadOnlyException(String msg) {
        // The null list makes msg the only error.
        super(msg, null);
    }

    public ReadOnlyException(String msg, Throwable cause) {
        super(msg, null, cause);
    }

    public ReadOnlyException(Throwable cause) {
        // Adds no error message, unlike the string constructors.
        super(cause);
    }
}
