/*
 * Carries a settable error number alongside a CJException message, defaulting to
 * ErrorNumber.UNKNOWN_FIELD_ERROR when none is given; S-record parsing and version checks throw
 * it.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

public class SRecordException extends CJException
{
    private int errorNumber;

    public SRecordException(String msg)
    {
        super( msg );
        errorNumber = ErrorNumber.UNKNOWN_FIELD_ERROR;
    }

    public SRecordException(String msg, int error)
    {
        super( msg );
        errorNumber = error;
    }

    /**
     * Both overrides work on the errorNumber field set by the constructors.
     */
    @Override
    public int getErrorNumber()
    {
        return errorNumber;
    }

    @Override
    public void setErrorNumber(int error)
    {
        errorNumber = error;
    }

}
