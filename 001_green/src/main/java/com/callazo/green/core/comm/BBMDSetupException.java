package com.callazo.green.core.comm;

import com.callazo.green.common.CJException;

/** 
 * This BBMDSetupException is thrown if there is an issue when
 * determinig whether or not to use a BBMD for a given network.
 */
public class BBMDSetupException extends CJException
{
    /**
     * Construct an CJException with the specified detail message.
     *
     * @param msg the detail message (which is saved for later retrieval
     *            by the {@link Throwable#getMessage()} method).
     */
    public BBMDSetupException(String msg)
    {
        // Only the message is stored; there is no cause.
        super(msg);
    }
}
