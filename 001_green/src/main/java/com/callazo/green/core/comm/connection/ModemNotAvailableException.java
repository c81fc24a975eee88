package com.callazo.green.core.comm.connection;

/**
 * Generic exception thrown when a modem is not available.
 */
public class ModemNotAvailableException extends ConnectionException {

    /**
     * Default constructor creates an exception with a default message.
     */
    public ModemNotAvailableException() {
        super("A modem is not available");
    }

    /**
     * Constructs an exception with a specified message.
     *
     * @param msg the message of the exception.
     */
    public ModemNotAvailableException(String msg) {
        super(msg);
    }

}
