package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJException;

/**
 * The end of alarms exception signals the end of the CMnet alarm list
 *
 */
public class EndOfAlarms extends CJException
{
    /**
     * Thrown to mark the end of the alarm list rather than a failure.
     */
    public EndOfAlarms(String msg)
    {
        super(msg);
    }
}
