/*
 * Signals a failure while building a library; Library wraps file lookup and insert errors in it
 * with the cause.
 */
package com.callazo.green.core.proxy.library;

public class LibraryCreationException extends LibraryException {
    public LibraryCreationException(String msg) {
        super(msg);
    }

    public LibraryCreationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
