/*
 * Exception carrying only a message, passed unchanged to its CJRuntimeException parent.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CJInvalidDataTypeException extends CJRuntimeException
{

    public CJInvalidDataTypeException(String msg)
    {
        super(msg);
    }
}
