/*
 * Expression syntax error, created only within this package, message only.
 */
package com.callazo.green.core.data;

public class CoreExpressionSyntaxException extends CoreExpressionException
{
    CoreExpressionSyntaxException(String reason)
    {
        super(reason);
    }
}
