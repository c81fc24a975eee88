package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked: thrown when the serialized children of a master cannot be written or read back.
 */
public class SerializationException extends CJRuntimeException
{
    public SerializationException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the failure that stopped the write or read as the cause.
     */
    public SerializationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
