package com.callazo.green.common.pageconversions.graphics;

/**
 * A failure that stops the conversion of a graphics page as a whole.
 */
public class CJFatalGraphicsConversionException extends Exception
{
    public CJFatalGraphicsConversionException(String msg)
    {
        super(msg);
    }

    public CJFatalGraphicsConversionException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
