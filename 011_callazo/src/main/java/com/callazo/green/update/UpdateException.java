package com.callazo.green.update;

/**
 * Thrown when an update file cannot be read, checked or applied.
 */
public class UpdateException extends Exception {
    public UpdateException(String desc) {
        super(desc);
    }

    /**
     * The cause keeps the underlying failure in the stack trace.
     */
    public UpdateException(String desc, Throwable cause) {
        super(desc, cause);
    }
}
