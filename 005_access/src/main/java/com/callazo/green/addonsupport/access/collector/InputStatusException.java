package com.callazo.green.addonsupport.access.collector;

import com.callazo.green.addonsupport.access.SystemException;

/**
 * Checked; a SystemException carrying only a message.
 */
public class InputStatusException extends SystemException {
    public InputStatusException(String message) {
        super(message);
    }
}
