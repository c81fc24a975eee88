/*
 * Checked exception declared by AlarmCategories.get for an unresolvable reference name, so callers
 * must handle it.
 */
package com.callazo.green.addonsupport.alarmmanager;

public class UnknownAlarmCategoryException extends Exception {
    public UnknownAlarmCategoryException(String msg) {
        super(msg);
    }

    public UnknownAlarmCategoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
