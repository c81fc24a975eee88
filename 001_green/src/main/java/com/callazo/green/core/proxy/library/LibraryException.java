package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJException;

/**
 * Base of the errors met creating, opening or reading a library.
 */
public class LibraryException extends CJException {
    public LibraryException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public LibraryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
