package com.callazo.green.addonsupport.access;

/**
 * Checked base of the access exceptions, such as TrendException and UnresolvableException.
 */
public class SystemException extends Exception {
    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
