package com.callazo.green.xeikon;

/**
 * class describing an exception that occurs when converting between the binary graphics formats and XML
 * (unsupported file format, unknown object type, unreadable input...)
 */
@SuppressWarnings("serial")
public class XeikonException extends Exception
{
    /**
     * constructs a 'XeikonException'
     * @param reason the string describing the exception
     */
    public XeikonException(String reason)
    {
        // Only a message is kept; this class has no constructor taking a cause.
        super(reason);
    }
}
