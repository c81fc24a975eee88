/*
 * Unchecked exception for broken data consistency. CoreLinkNode.getCategories throws it from a
 * method with no throws clause when a link's target cannot be found.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CoreIntegrityException extends CJRuntimeException
{
    public CoreIntegrityException(String reason)
    {
        super(reason);
    }

    public CoreIntegrityException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
