/*
 * A CJException subclass built from a message string alone, with no cause.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

public class CoreRAManagerException extends CJException {
    public CoreRAManagerException(String msg) {
        super(msg);
    }
}
