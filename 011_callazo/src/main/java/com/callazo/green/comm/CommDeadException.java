/*
 * A no-response comm exception that keeps the exception it wraps and appends that exception's text
 * to its own message.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

public class CommDeadException extends CommException {

    private Exception original;

    public CommDeadException(String msg, CJException ex) {
        super(ErrorNumber.NO_RESPONSE, msg);
        original = ex;
    }

    public final Exception getOriginal() {
        return original;
    }

    @Override
    public String getMessage() {
        // Gives "own message: wrapped message" when an exception was wrapped.
        if (original != null) return super.getMessage() + ": " + original.getMessage();
        else return super.getMessage();
    }

}
