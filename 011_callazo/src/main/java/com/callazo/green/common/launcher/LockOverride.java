package com.callazo.green.common.launcher;

/**
 * How to handle overriding a process' lock.
 */
public enum LockOverride{
    NO,        // Don't override the lock
    ALWAYS,    // Always override the lock
    ON_RESTART; // Override the lock on restart

    /**
     * Case-insensitive. "yes" or "always" gives ALWAYS, "restart" or "on_restart" gives
     * ON_RESTART, and null or any other text gives NO.
     */
    public static LockOverride parse(String value)
    {
        if (value != null)
        {
            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("always"))
                return ALWAYS;
            else if (value.equalsIgnoreCase("restart") || value.equalsIgnoreCase("on_restart"))
                return ON_RESTART;
        }
        return NO;
    }
}
