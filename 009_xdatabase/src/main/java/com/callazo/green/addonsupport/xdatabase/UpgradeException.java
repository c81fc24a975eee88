package com.callazo.green.addonsupport.xdatabase;

/**
 * This is an exception thrown to indicate that an exception occurred while attempting to upgrade a persistent database connection object.
 */
public class UpgradeException extends Exception {
    /**
     * Creates an upgrade failure with only a message and no underlying cause.
     */
    public UpgradeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is preserved.
     */
    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
