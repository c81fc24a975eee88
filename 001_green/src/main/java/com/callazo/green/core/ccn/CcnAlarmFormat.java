/*
 * Presents a CcnAlarm as a CcnFormat: magnitude, precision and discrete values come from the
 * alarm. The data type is fixed at 6, there is no dependency (-1), and there is no definition map.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAlarm;

import java.util.Map;

public class CcnAlarmFormat extends CcnFormat
{

    private CcnAlarm alarm;

    public CcnAlarmFormat(CcnAlarm alarm)
    {
        this.alarm = alarm;
    }

    public int getDependency()
    {
        return -1;
    }

    public Map getDefMap()
    {
        return null;
    }

    public short getDataType()
    {
        return 6;
    }

    public int getMagnitude()
    {
        return alarm.getMagnitude();
    }

    public int getPrecision()
    {
        return alarm.getPrecision();
    }

    public boolean isDiscrete()
    {
        return alarm.isDiscrete();
    }

    protected int getDiscrete()
    {
        return alarm.getDiscrete();
    }

    public int getLength()
    {
        // Length exists only for string formats, so callers must not ask an alarm format for it.
        throw new UnsupportedOperationException("Alarm format does not return a STRING datatype, so length is not available");
    }

}
