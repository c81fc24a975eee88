/*
 * Error raised by filter init and doFilter, carrying only a message.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;

public class FileFilterException extends CJException
{
    public FileFilterException(String msg)
    {
        super(msg);
    }
}
