package com.callazo.green.common;

/**
 * An exception indicating that the requested driver was not found.
 */
public class CJDriverNotFoundException extends CJException
{
    /**
     * Creates a new exception with the specified message
     *
     * @param message the message describing this exception.
     */
    public CJDriverNotFoundException(String message)
    {
        // Stored as an explicit message, so getMessage returns this text rather than an
        // error-number lookup.
        super(message);
    }
}
