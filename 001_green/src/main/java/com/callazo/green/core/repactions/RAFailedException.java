/*
 * Signals that an alarm action failed, optionally keeping the underlying exception as its cause.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

public class RAFailedException extends CJException
{
    public RAFailedException(String msg)
    {
        super(msg);
    }
    public RAFailedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
