/*
 * Reports a failed tree walk, either from a message alone or by wrapping another exception.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

public class TreeWalkerException extends CJException
{
    public TreeWalkerException(String msg)
    {
        super(msg);
    }

    /**
     * Passes the wrapped exception's own message on, together with the exception itself.
     */
    public TreeWalkerException(Exception original)
    {
        super(original.getMessage(), original);
    }
}
