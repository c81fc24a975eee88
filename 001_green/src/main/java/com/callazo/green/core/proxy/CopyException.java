/*
 * Checked failure of a copy step, with an optional cause.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

public class CopyException extends CJException {
    public CopyException(final String msg) {
        super(msg);
    }

    public CopyException(final String reason, final Throwable cause) {
        super(reason, cause);
    }
}
