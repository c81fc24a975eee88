/*
 * A CJException that carries its own error number, which falls back to UNKNOWN_FIELD_ERROR when
 * none is given. The overridden getter and setter read and write that stored number.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

/**
 * Exception carrying an error number.
 */

public class Exec6Exception extends CJException {
    private int errorNumber;



    public Exec6Exception(String msg) {
        super(msg);
        this.errorNumber = ErrorNumber.UNKNOWN_FIELD_ERROR;
    }

    public Exec6Exception(String msg, int errorNumber) {
        super(msg);
        this.errorNumber = errorNumber;
    }

    @Override
    public int getErrorNumber() { return errorNumber; }

    @Override
    public void setErrorNumber(int errorNumber) { this.errorNumber = errorNumber; }
}
