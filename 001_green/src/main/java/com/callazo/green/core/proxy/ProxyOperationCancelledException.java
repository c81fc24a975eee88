/*
 * Unchecked CJRuntimeException subtype that carries only a message.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;

public class ProxyOperationCancelledException extends CJRuntimeException
{
    public ProxyOperationCancelledException(final String msg)
    {
        super(msg);
    }
}
