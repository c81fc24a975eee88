package com.callazo.green.common;

/**
 * This is the HTTP-specific form, so callers can catch either this or the general session failure.
 */
public class CJInvalidHttpSessionException extends CJInvalidSessionException
{

    /**
     * @param s the reason the session is invalid
     */
    public CJInvalidHttpSessionException(String s)
    {
        super(s);
    }

    public CJInvalidHttpSessionException(String s, Throwable cause)
    {
        super(s, cause);
    }
}
