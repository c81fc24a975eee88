package com.callazo.green.security.permission;

import java.security.BasicPermission;

/**
 * Permission to call a part of the add-on API. Names follow BasicPermission, so "*" grants every
 * part.
 */
public final class AddOnAPIPermission extends BasicPermission {
    /**
     * A policy grant of "alarmManager" or "*" covers this permission.
     */
    public static final AddOnAPIPermission ALARM_MANAGER = new AddOnAPIPermission("alarmManager");

    public AddOnAPIPermission(String name) {
        super(name);
    }
}
