package com.callazo.green.core.comm.connection;

/**
 * DESCRIPTION: Exception thrown in a stoppable support when a connection is in use
 */
public class ConnectionInUseException extends ConnectionException {
    /**
     * Uses the fixed message "Connection in use".
     */
    public ConnectionInUseException() {
        super("Connection in use");
    }

    public ConnectionInUseException(String msg) {
        super(msg);
    }
}
