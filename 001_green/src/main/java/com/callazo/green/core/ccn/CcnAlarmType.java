/*
 * Holds the three alarm-type constants that the TYPE alarm column chooses between when rendering
 * an alarm.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.Constant;

public class CcnAlarmType extends Constant
{
    public static final CcnAlarmType RETURN = new CcnAlarmType("return");
    public static final CcnAlarmType ALARM = new CcnAlarmType("alarm");
    public static final CcnAlarmType ALERT = new CcnAlarmType("alert");

    public CcnAlarmType(final String name)
    {
        super(name);
    }
}
