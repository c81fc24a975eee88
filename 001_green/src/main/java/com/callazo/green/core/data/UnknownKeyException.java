package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Thrown when an unknown key is referenced.
 * 
 */
public class UnknownKeyException extends CJException
{
    /**
     * Constructs a new <code>UnknownKeyException</code> with the specified detail message.
     *
     * @param reason message describing the reason for the exception.
     */
    public UnknownKeyException(String reason)
    {
        // Checked exception, inherited from CJException.
        super(reason);
    }
}
