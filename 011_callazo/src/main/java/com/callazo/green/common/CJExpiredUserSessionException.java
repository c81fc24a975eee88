package com.callazo.green.common;

/**
 * This exception occurs when an action is done on an expired user session.
 */

public class CJExpiredUserSessionException extends CJInvalidSessionException
{
    /**
     * Create a new CJExpiredUserSessionException  with the specified message.
     *
     * @param reason the message describing the problem
     */
    public CJExpiredUserSessionException(String reason)
    {
        // Passes the reason through unchanged.
        super(reason);
    }
}
