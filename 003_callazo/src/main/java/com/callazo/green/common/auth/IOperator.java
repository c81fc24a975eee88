package com.callazo.green.common.auth;

/**
 * The operator that owns a session, as OperatorSessionLogger hands it out.
 */
public interface IOperator {
}
