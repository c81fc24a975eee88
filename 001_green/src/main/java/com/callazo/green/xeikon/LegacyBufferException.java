package com.callazo.green.xeikon;

/**
 * class describing an exception that occurs when processing buffers (such as stepping off the end of a buffer)
 */
@SuppressWarnings("serial")
class LegacyBufferException extends Exception
{
    /**
     * constructs a 'LegacyBufferException'
     * @param reason the string describing the exception (reading past the end, etc...)
     */
    public LegacyBufferException(String reason)
    {
        super(reason);
    }
}
