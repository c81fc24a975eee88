package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * Thrown when a report query is not well formed or names something that does not exist.
 */
public class MalformedQueryException extends CJException {
    public MalformedQueryException(String msg) {
        super(msg);
    }

    /**
     * Keeps the failure that made the query unusable as the cause.
     */
    public MalformedQueryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
