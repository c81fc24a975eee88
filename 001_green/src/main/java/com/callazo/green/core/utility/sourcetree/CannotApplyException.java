/*
 * Signals a rule that fits its nodes but cannot be carried out.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJException;

public class CannotApplyException extends CJException
{
    public CannotApplyException(String msg)
    {
        super(msg);
    }
}
