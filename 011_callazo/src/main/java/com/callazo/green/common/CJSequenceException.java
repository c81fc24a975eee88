package com.callazo.green.common;

/**
 * Exception class for bad call sequences
 */
public class CJSequenceException extends CJRuntimeException
{
    public CJSequenceException(String msg)
    {
        // Every message is prefixed with the class name to mark its origin.
        super("CJSequenceException: " + msg);
    }
}
