/*
 * Exception, as a CJException, for operations the core data layer refuses; built from a message
 * alone or a message with a cause.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

public class CoreIllegalOperationException extends CJException
{
    public CoreIllegalOperationException(String reason)
    {
        super(reason);
    }

    public CoreIllegalOperationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
