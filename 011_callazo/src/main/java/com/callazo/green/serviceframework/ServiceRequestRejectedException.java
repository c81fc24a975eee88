/*
 * Checked exception type, built from a message, for a rejected service request.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;

public class ServiceRequestRejectedException extends CJException {
    public ServiceRequestRejectedException(String msg) {
        super(msg);
    }
}
