/*
 * Exception for paste operations that only passes a message, and optionally a cause, up to
 * CJException.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

public class PasteException extends CJException
{
    public PasteException(String msg)
    {
        super(msg);
    }

    public PasteException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
