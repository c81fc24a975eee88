package com.callazo.green.common;

/**
 * Signifies that a problem occurred with the data for the client
 * which could not be prevented by simply looking for IllegalArgumentExceptions on the web server side.
 */                     

public class CJIllegalDataException extends CJRuntimeException {


    /**
     * This method creates a CJIllegalDataException.
     *
     * @param message user readable explanation for the exception
     */
    public CJIllegalDataException(String message) {
        // The message is meant for users to read, so it should not contain internal details.
        super(message);
    }


    public CJIllegalDataException(String message, Throwable cause) {
        // The cause is kept for diagnostics and is separate from the message shown to the user.
        super(message, cause);
    }
}
