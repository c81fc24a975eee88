package com.callazo.green.core.comm.connection;

/**
 * The server core's connection failure: the field-bus connection layer's ConnectionException
 * under the name the core's connections and their callers use, so either catch takes both.
 */
public class ConnectionException extends com.callazo.green.comm.connection.ConnectionException
{
    public ConnectionException(String msg)
    {
        super(msg);
    }

    public ConnectionException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * These forms pass an error number up to the field-bus exception unchanged. This class adds no
     * state of its own.
     */
    public ConnectionException(int errorNumber, String msg)
    {
        super(errorNumber, msg);
    }

    public ConnectionException(int errorNumber, String msg, Throwable cause)
    {
        super(errorNumber, msg, cause);
    }
}
