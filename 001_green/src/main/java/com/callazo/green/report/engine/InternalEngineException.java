package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

/**
 * Thrown when the report engine fails for a reason other than the query itself.
 */
public class InternalEngineException extends CJException {
    public InternalEngineException(String msg) {
        super(msg);
    }

    public InternalEngineException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
