/*
 * Reports CCN errors by passing the message and error number on to CJException.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

public class CcnException
        extends CJException {
    public CcnException(String msg, int errorNumber) {
        super(errorNumber, msg);
    }
}
