/*
 * A CJException subclass whose only constructor takes a message string.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJException;

public class CoreProcessCreationException extends CJException {

    public CoreProcessCreationException (String message) {
        super(message);
    }
}
