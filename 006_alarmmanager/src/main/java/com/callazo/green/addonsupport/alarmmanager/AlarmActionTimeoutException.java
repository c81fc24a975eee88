/*
 * Signals that an alarm action timed out; as a SystemRuntimeException subtype, handlers for that
 * type also catch it.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemRuntimeException;

public class AlarmActionTimeoutException extends SystemRuntimeException {

    public AlarmActionTimeoutException(String msg) {
        super(msg);
    }

    public AlarmActionTimeoutException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
