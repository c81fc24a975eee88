package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Exception thrown to indicate an error in an expression.
 */
public class CoreExpressionException extends CJException
{
    /**
     * Base type for expression errors; the segment and syntax subtypes can be caught through it.
     */
    public CoreExpressionException(String reason)
    {
        super(reason);
    }

    public CoreExpressionException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
