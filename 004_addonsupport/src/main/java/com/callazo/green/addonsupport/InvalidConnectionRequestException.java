package com.callazo.green.addonsupport;

/**
 * Checked; thrown when a request has no active operator session.
 */
public class InvalidConnectionRequestException extends Exception {
    public InvalidConnectionRequestException(String message) {
        super(message);
    }
}
