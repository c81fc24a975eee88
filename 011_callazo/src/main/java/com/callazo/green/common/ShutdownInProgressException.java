/*
 * A CJException subtype whose only state is the message handed to the superclass constructor.
 */
package com.callazo.green.common;

public class ShutdownInProgressException extends CJException {
    public ShutdownInProgressException(String msg) {
        super(msg);
    }
}
