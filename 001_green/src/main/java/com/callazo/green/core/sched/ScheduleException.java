package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

/**
 * Any errors that stem from problems here will be a generic Schedule Exception
 * by default, but a number may also be supplied as a note as to the cause.
 * It can be overridden to handle appropriate localization.
 */
public class ScheduleException extends CJException {
    private int errorNumber;

    /**
     * Construct exception with message
     *
     * @param msg message for exception
     */
    public ScheduleException( String msg ) {
        super( msg );
        // 1000 is the default number when no specific cause is supplied.
        errorNumber = ErrorNumber.UNKNOWN_SYSTEM_ERROR;
    }

   /**
    * Construct exception with message and error number
    *
    * @param msg message for exception
    * @param errorNumber id of error for future localization
    */
    public ScheduleException( String msg, int errorNumber ) {
        super( msg );
        this.errorNumber = errorNumber;
    }

    @Override
    public int getErrorNumber()
    {
        return( errorNumber );
    }

    @Override
    public void setErrorNumber( int errorNumber )
    {
        this.errorNumber = errorNumber;
    }
}
