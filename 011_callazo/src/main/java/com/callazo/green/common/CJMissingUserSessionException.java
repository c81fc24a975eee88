package com.callazo.green.common;

/**
 * An exception to indicate that a user session was needed for the method, but
 * the method was passed a null session.
 */
public class CJMissingUserSessionException extends CJInvalidSessionException {
    /**
     * Thrown in place of a general invalid-session error when the session argument itself is null.
     */
    public CJMissingUserSessionException(String reason) {
        super(reason);
    }

    public CJMissingUserSessionException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
