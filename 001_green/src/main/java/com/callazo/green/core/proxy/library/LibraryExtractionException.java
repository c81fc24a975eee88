/*
 * Signals a failure while extracting components; Library's extract methods declare it, with an
 * optional cause.
 */
package com.callazo.green.core.proxy.library;

public class LibraryExtractionException extends LibraryException {
    public LibraryExtractionException(String msg) {
        super(msg);
    }

    public LibraryExtractionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
