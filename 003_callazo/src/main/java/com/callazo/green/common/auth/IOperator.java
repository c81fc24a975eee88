package com.callazo.green.common.auth;

/**
 * The operator that owns an operator session (see OperatorSessionLogger.getSessionOperator).
 */
public interface IOperator
{
}
