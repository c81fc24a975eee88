package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJException;

/**
 * This exception is thrown when it has reached the end of the buffer
 *
 */
public class EndOfBuffer extends CJException
{
    /**
     * Signals that reading reached the end of the buffer.
     */
    public EndOfBuffer(String msg)
    {
        super(msg);
    }
}
