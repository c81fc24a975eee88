/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.callazo.green.addonsupport.alarmmanager;

public class InsufficientViewPrivilegeException extends RuntimeException {
    public InsufficientViewPrivilegeException(String msg) {
        super(msg);
    }

    public InsufficientViewPrivilegeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
