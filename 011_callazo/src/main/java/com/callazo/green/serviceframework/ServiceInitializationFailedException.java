/*
 * Signals failed service construction; ServiceImpl throws it carrying the newline-separated
 * problems that validateComponents reports.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJRuntimeException;

public class ServiceInitializationFailedException extends CJRuntimeException {

    public ServiceInitializationFailedException(String msg) {
        super(msg);
    }

    public ServiceInitializationFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
