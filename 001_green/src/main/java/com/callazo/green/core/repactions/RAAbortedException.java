/*
 * Signals that an alarm action stopped because the user aborted it.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

public class RAAbortedException extends CJException
{
    public RAAbortedException(String msg)
    {
        super(msg);
    }
}
