/*
 * Wraps trend record failures in a checked exception, carrying a message alone or a message with
 * its cause.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;

/**
 * Exception thrown by TrendRecordManager operations
 */

public class TrendRecordManagerException extends CJException
{
    public TrendRecordManagerException(String msg)
    {
        super(msg);
    }

    public TrendRecordManagerException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
