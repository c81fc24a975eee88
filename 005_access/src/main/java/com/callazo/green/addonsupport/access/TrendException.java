package com.callazo.green.addonsupport.access;

/**
 * Checked; a SystemException for trend failures.
 */
public class TrendException extends SystemException {
    public TrendException(String message) {
        super(message);
    }

    public TrendException(String message, Throwable cause) {
        super(message, cause);
    }
}
