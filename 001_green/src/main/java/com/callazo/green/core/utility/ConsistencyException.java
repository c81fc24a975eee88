/*
 * Checked exception thrown when two compared nodes or node trees differ.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;

public class ConsistencyException extends CJException {
    public ConsistencyException(String msg) {
        super(msg);
    }
}
