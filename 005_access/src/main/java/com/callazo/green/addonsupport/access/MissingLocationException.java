package com.callazo.green.addonsupport.access;

/**
 * Checked; a SystemException for a location that cannot be found.
 */
public class MissingLocationException extends SystemException {
    public MissingLocationException(String message) {
        super(message);
    }

    public MissingLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
