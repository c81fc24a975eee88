/*
 * Signals connection failures, with an optional error number and cause. logError sends the message
 * to the shared error log only when the error number is zero or above.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.common.CJException;

public class ConnectionException extends CJException
{
    public ConnectionException(String msg)
    {
        super(msg);
    }

    public ConnectionException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public ConnectionException(int errorNumber, String msg)
    {
        super(errorNumber, msg);
    }

    public ConnectionException(int errorNumber, String msg, Throwable cause)
    {
        super(errorNumber, msg, cause);
    }

    public void logError(String msg)
    {
        int errorNumber = getErrorNumber();
        if (errorNumber > -1)
        {
            // The caller's text and the exception message are joined with nothing between them, so
            // msg should end with its own separator.
            CommEnvironment.logError(errorNumber, msg + getMessage());
        }
    }
}
