package com.callazo.green.common;

/**
 * This is a checked exception, so callers must handle an invalid session or declare it.
 */
public class CJInvalidSessionException extends CJException
{

    /**
     * @param s the reason the session is invalid
     */
    public CJInvalidSessionException(String s)
    {
        super(s);
    }

    public CJInvalidSessionException(String s, Throwable cause)
    {
        super(s, cause);
    }
}
