package com.callazo.green.addonsupport.access;

/**
 * Thrown when a node cannot be resolved to a location.
 */
public class UnresolvableException extends SystemException {
    public UnresolvableException(String message) {
        super(message);
    }

    public UnresolvableException(String message, Throwable cause) {
        super(message, cause);
    }
}
