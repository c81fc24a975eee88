/*
 * Signals that a library cannot be opened or read, optionally wrapping the underlying cause.
 */
package com.callazo.green.core.proxy.library;

public class LibraryInvalidException extends LibraryException {
    public LibraryInvalidException(String msg) {
        super(msg);
    }

    public LibraryInvalidException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
