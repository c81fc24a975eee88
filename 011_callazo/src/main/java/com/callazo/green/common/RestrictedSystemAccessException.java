/*
 * A distinct CJException subtype carrying only a message, which is passed to the superclass.
 */
package com.callazo.green.common;

public class RestrictedSystemAccessException extends CJException {
    public RestrictedSystemAccessException(String msg) {
        super(msg);
    }
}
