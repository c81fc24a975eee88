package com.callazo.green.common;

/**
 * Exception to indicate that a device type is not currently supported.
 */

public class CJDeviceNotSupportedException extends CJException
{
    /**
     * Create a new CJDeviceNotSupportedException
     *
     * @param msg the message for this exception.
     */

    public CJDeviceNotSupportedException(String msg)
    {
        // The message is stored as an explicit message, with error number 0.
        super(msg);
    }

    /**
     * Create a new CJDeviceNotSupportedException with the specified message and chained exception
     *
     * @param reason the message for this exception.
     * @param cause the exception causing this device not supported exception
     */
    public CJDeviceNotSupportedException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
