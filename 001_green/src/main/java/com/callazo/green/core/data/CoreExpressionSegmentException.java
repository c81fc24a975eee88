/*
 * Expression error subtype; its package-private constructors let only this package's classes
 * create it.
 */
package com.callazo.green.core.data;

public class CoreExpressionSegmentException extends CoreExpressionException
{
    CoreExpressionSegmentException(String reason)
    {
        super(reason);
    }

    CoreExpressionSegmentException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
