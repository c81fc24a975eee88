package com.callazo.green.addonsupport.bacnet;

/**
 * A failure of a BACnet request, or of encoding or decoding a BACnet value.
 */
public class BACnetException extends Exception {
    public BACnetException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause of a failed request or coding step.
     */
    public BACnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
