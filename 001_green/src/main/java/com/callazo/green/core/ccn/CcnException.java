package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;

/**
 * Base CCN exception; each constructor passes its arguments straight to CJException.
 */
public class CcnException extends CJException {

    /**
     * Create a new exception with the given error code.
     *
     * @param num the error code.
     */
    public CcnException(int num) {
        super(num);
    }

    /**
     * Create a new exception with the given detail message.
     *
     * @param msg the detail message.
     */
    public CcnException(String msg) {
        super(msg);
    }

    /**
     * Create a new exception with the given detail message and Throwable as the cause.
     * @param msg the detail message
     * @param causeErr the cause
     *
     */
    public CcnException(String msg, Throwable causeErr) {
        super(msg, causeErr);
    }

    /**
     * Create a new exception with the given error code, detail message, cause Throwable and
     * message parameters for the detail message.
     *
     * @param num          the error code.
     * @param msg the detail message.
     * @param cause the cause.
     * @param msgParms the message parameters for the detail message.
     */
    public CcnException(int num, String msg, Throwable cause, Object[] msgParms) {
        super(num, msg, cause, msgParms);
    }

    /**
     * Create a new exception with the given error code, detail message and
     * message parameters for the detail message.
     *
     * @param num      the error code.
     * @param msg the detail message.
     * @param msgParms the message parameters for the detail message.
     */
    public CcnException(int num, String msg, Object[] msgParms) {
        super(num, msg, msgParms);
    }

}
