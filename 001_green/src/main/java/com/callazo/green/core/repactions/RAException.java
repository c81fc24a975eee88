/*
 * Message-only alarm action error, thrown by abort when nothing matches.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

public class RAException extends CJException
{
    public RAException(String msg)
    {
        super(msg);
    }
}
