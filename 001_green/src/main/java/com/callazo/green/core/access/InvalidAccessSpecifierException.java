/*
 * Checked error raised when access specifier tokens cannot be parsed. Its constructor is
 * package-private, so only this package creates it.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJException;

public class InvalidAccessSpecifierException extends CJException {
    InvalidAccessSpecifierException(String reason)
    {
        super(reason);
    }
}
