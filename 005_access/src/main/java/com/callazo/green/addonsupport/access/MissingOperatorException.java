package com.callazo.green.addonsupport.access;

/**
 * Unchecked, unlike MissingLocationException, so callers need not declare it.
 */
public class MissingOperatorException extends SystemRuntimeException {
    public MissingOperatorException(String message) {
        super(message);
    }

    public MissingOperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
