/*
 * Runtime exception type with the fixed message "cancelled", taking no arguments.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJRuntimeException;

public class ReportCancelledException extends CJRuntimeException {
    public ReportCancelledException() {
        super("cancelled");
    }
}
