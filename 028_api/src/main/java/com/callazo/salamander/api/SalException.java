package com.callazo.salamander.api;

/**
 * Checked exception at the root of the Salamander API's failures.
 */
public class SalException extends Exception {
    public SalException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public SalException(String message, Throwable cause) {
        super(message, cause);
    }
}
