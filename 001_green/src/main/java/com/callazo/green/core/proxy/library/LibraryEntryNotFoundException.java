/*
 * A LibraryInvalidException subtype for a missing library entry; both constructors pass straight
 * to the parent.
 */
package com.callazo.green.core.proxy.library;

public class LibraryEntryNotFoundException extends LibraryInvalidException {
    public LibraryEntryNotFoundException(String msg) {
        super(msg);
    }

    public LibraryEntryNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
