package com.callazo.green.common;

/**
 * An exception to indicate that a parameter/argument problem was detected.
 * <p>
 * This exception should only be thrown when the arguments/parameters clearly are
 * not allowed in this implementation of the API.
 */
public class CJParameterException extends CJException {
    /**
     * Meant only for arguments this implementation clearly cannot accept.
     */
    public CJParameterException(String msg) {
        super(msg);
    }
}
