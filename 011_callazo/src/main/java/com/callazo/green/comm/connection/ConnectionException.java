package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.common.CJException;

public class ConnectionException extends CJException
{
    public ConnectionException(String msg)
    {
        super(msg);
    }

    public void logError(String msg)
    {
        int errorNumber = getErrorNumber();
        // Nothing is logged when the error number is negative.
        if (errorNumber > -1)
        {
            CommEnvironment.logError(errorNumber, msg + getMessage());
        }
    }
}
