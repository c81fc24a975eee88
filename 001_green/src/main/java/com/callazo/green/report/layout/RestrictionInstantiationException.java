/*
 * Checked exception that signals a restriction could not be built, carrying a message and
 * optionally a cause.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;

public class RestrictionInstantiationException extends CJException {
    public RestrictionInstantiationException(String msg) {
        super(msg);
    }

    public RestrictionInstantiationException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
