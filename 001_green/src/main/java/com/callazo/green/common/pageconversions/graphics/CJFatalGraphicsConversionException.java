package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;

/**
 * A failure that stops the conversion of a graphics page as a whole.
 */
public class CJFatalGraphicsConversionException extends CJException
{
    /**
     * Unlike ConversionException, this is a CJException and ends the conversion of the whole page.
     */
    public CJFatalGraphicsConversionException(String msg)
    {
        super(msg);
    }

    public CJFatalGraphicsConversionException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
