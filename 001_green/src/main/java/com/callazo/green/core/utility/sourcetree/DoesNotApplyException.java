/*
 * Signals that a rule does not fit the given parent and child.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJException;

public class DoesNotApplyException extends CJException
{
    public DoesNotApplyException(String msg)
    {
        super(msg);
    }

}
