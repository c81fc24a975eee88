package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**************************************************************************
 * This exception signifies an attempt was made to create a new node, when one already exists
 */
public class CoreNodeAlreadyExistsException extends CJException
{
    /**
     * Package-private, so only code in this package can raise it when a node with that identity
     * already exists.
     */
    CoreNodeAlreadyExistsException(String msg)
    {
        super(msg);
    }
}
