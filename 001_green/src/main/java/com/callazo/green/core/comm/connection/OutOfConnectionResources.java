package com.callazo.green.core.comm.connection;

/**
 * Exception thrown when a Connection fails to find some of its resources.
 */
public class OutOfConnectionResources extends ConnectionException {

    public OutOfConnectionResources() {
        super("No resources available for establishing the connection.");
    }

}
