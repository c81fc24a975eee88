/*
 * Unchecked exception for data the core layer expected but did not find; takes a message and
 * optionally a cause.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CoreMissingDataException extends CJRuntimeException
{
    public CoreMissingDataException(String reason)
    {
        super(reason);
    }

    public CoreMissingDataException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
