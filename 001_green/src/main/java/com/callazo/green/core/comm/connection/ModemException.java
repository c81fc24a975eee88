package com.callazo.green.core.comm.connection;

/**
 * An exception that will be governed to Modem class.
 */
public class ModemException extends ConnectionException {

    /**
     * Default constructor creates an exception with a default message.
     */
    public ModemException() {
        super("A modem is not available");
    }

    /**
     * Constructs an exception with a specified message.
     *
     *
     * @param msg the message of the exception.
     */
    public ModemException (String msg) {
        super (msg);
    }
    
}
