package com.callazo.green.addonsupport.access.schedule;

/**
 * Thrown when an invalid schedule data type is requested.
 *
 */
public class ScheduleTypeMismatchException extends Exception
{
    /**
     * Creates a new exception with an exception message.
     * @param message the exception message.
     */
    public ScheduleTypeMismatchException(String message)
    {
        // Message only; no cause is chained.
        super(message);
    }

    /**
     * Creates a new exception with an exception message and a chained cause.
     * @param message the exception message.
     * @param cause the chained cause.
     */
    public ScheduleTypeMismatchException(String message, Throwable cause)
    {
        // Keeps the underlying failure as the cause so its stack trace is reported with this one.
        super(message, cause);
    }

}
