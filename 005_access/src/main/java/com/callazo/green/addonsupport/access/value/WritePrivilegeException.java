package com.callazo.green.addonsupport.access.value;

/**
 * Thrown when a Value of specific type gets set() for which the action does not have write access.
 */
public class WritePrivilegeException extends InvalidValueException {
    /**
     * The null list makes msg the only error.
     */
    public WritePrivilegeException(String msg) {
        super(msg, null);
    }

    public WritePrivilegeException(String msg, Throwable cause) {
        super(msg, null, cause);
    }

    public WritePrivilegeException(Throwable cause) {
        // Adds no error message, unlike the string constructors.
        super(cause);
    }
}
