/*
 * Startup failure built on CJRuntimeException, carrying a message and optionally the underlying
 * cause.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJRuntimeException;

public class CJServiceStartupException extends CJRuntimeException {
    public CJServiceStartupException(String msg) {
        super(msg);
    }

    public CJServiceStartupException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
