package com.callazo.green.report.engine;

/**
 * Thrown when the report engine fails for a reason other than the query itself. Unchecked: the
 * engine throws it from its field set-up without declaring it.
 */
public class InternalEngineException extends RuntimeException {
    public InternalEngineException(String msg) {
        super(msg);
    }

    /**
     * Keeps the failure that stopped the engine as the cause, for its stack trace.
     */
    public InternalEngineException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
