package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

/**
 * A {@link com.callazo.green.common.CJException} subclass indicating a failed validation.
 * Carries an error number, 4000 unless one is given.
 */
public class ValidationException extends CJException {

    /**
     * Overrides the inherited number accessors, so this field, not the superclass state, is what
     * callers see.
     */
    private int errorNumber;

    public ValidationException(String msg)
    {
        super(msg);
        // Default number when the caller supplies none; the two-argument constructor lets callers
        // pick another.
        errorNumber = ErrorNumber.UNKNOWN_FIELD_ERROR;
    }

    public ValidationException(String msg, int errnum)
    {
        super(msg);
        errorNumber = errnum;
    }

    @Override
    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }
}
