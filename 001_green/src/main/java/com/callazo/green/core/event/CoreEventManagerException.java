package com.callazo.green.core.event;

import com.callazo.green.common.CJException;

/**
 * A CJException subtype that only passes its message, or a reason and a cause, to the parent
 * constructor.
 */
public class CoreEventManagerException extends CJException
{
    public CoreEventManagerException (String msg)
    {
        super(msg);
    }

    public CoreEventManagerException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
