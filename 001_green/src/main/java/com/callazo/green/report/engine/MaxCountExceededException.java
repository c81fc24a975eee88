/*
 * Exception carrying the fixed message "max count exceeded", with no other state.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;

public class MaxCountExceededException extends CJException {
    public MaxCountExceededException() {
        super("max count exceeded");
    }
}
