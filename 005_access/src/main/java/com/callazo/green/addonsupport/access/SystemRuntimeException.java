package com.callazo.green.addonsupport.access;

/**
 * Unchecked counterpart for failures callers are not made to declare, such as an unavailable
 * database.
 */
public class SystemRuntimeException extends RuntimeException {
    public SystemRuntimeException(String message) {
        super(message);
    }

    public SystemRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
