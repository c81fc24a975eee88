package com.callazo.green.common;

/**
 * This exception occurs when an action is performed on a forcibly closed user session.
 */

public class CJForcedClosedUserSessionException extends CJInvalidSessionException
{
    /**
     * Create a CJForcedClosedUserSessionException with the specified message
     *
     * @param reason the message describing the problem
     */
    public CJForcedClosedUserSessionException(String reason)
    {
        // Passes the reason through unchanged.
        super(reason);
    }

    /**
     * Create a CJForcedClosedUserSessionException with the specified message and chained exception
     *
     * @param reason the message describing the problem
     * @param cause the throwable causing this exception
     */
    public CJForcedClosedUserSessionException(String reason, Throwable cause)
    {
        // The cause is kept as the chained exception for stack traces.
        super(reason, cause);
    }
}
