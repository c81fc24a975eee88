package com.callazo.launcher;

/**
 * Thrown when a launch mode cannot be set up or its main class cannot be started.
 */
public class LaunchException extends Exception
{
    public LaunchException(String message)
    {
        super(message);
    }

    /**
     * Use this form to keep the underlying failure as the cause.
     */
    public LaunchException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
