/*
 * Checked database error holding a reason and, optionally, the underlying cause, both passed to
 * CJException.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

public class CoreDatabaseException extends CJException
{
    public CoreDatabaseException(String reason)
    {
        super(reason);
    }
    public CoreDatabaseException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
