/*
 * Runtime exception whose message lives in its own field, so getMessage returns the given text and
 * addInfo can extend it with "; "-separated details.
 */
package com.callazo.green.common;

public class CJRuntimeException extends RuntimeException {
    private String msg;

    public CJRuntimeException(String msg)
    {
        this.msg = msg;
    }

    public CJRuntimeException(String msg, Throwable cause)
    {
        super(cause);
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    public void addInfo(String info) {
        msg+= "; " + info;
    }
}
