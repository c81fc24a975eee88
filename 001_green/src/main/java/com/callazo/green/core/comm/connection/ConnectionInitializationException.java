/*
 * Signals a failed connection start; connect then returns the connection to STOPPED instead of
 * CONNECTION_FAILED, and start rethrows it.
 */
package com.callazo.green.core.comm.connection;

/**
 * DESCRIPTION: Connection initialization error
 */
public class ConnectionInitializationException extends ConnectionException {
    public ConnectionInitializationException(String msg) {
        super(msg);
    }
    /**
     * Keeps the underlying cause, as startService does when service registration throws.
     */
    public ConnectionInitializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
