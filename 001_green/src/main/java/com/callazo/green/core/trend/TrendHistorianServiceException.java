/*
 * Checked CJException declared by TrendAdapter.getSourceProperty, holding a message and,
 * optionally, the underlying cause.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;

public class TrendHistorianServiceException extends CJException
{
    public TrendHistorianServiceException(String msg)
    {
        super(msg);
    }

    public TrendHistorianServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
