/*
 * Holds on/off flags for the alarm LED, horn and LCD backlight, all starting off.
 */
package com.callazo.green.virtualbacview.comm;

public class OutputStatus
{
    /**
     * The flags are public, so they can be read or set directly as well as through the methods
     * below.
     */
    public boolean alarmLEDOn = false;

    public boolean hornOn = false;

    public boolean lcdBacklightOn = false;

    public void setAlarmLEDOn()
    {
        alarmLEDOn = true;
    }

    public void setHornOn()
    {
        hornOn = true;
    }

    public void setLcdBacklightOn()
    {
        lcdBacklightOn = true;
    }

    public void setAlarmLEDOff()
    {
        alarmLEDOn = false;
    }

    public void setHornOff()
    {
        hornOn = false;
    }

    public void setLcdBacklightOff()
    {
        lcdBacklightOn = false;
    }

    public boolean isAlarmLEDOn()
    {
        return alarmLEDOn;
    }

    public boolean isHornOn()
    {
        return hornOn;
    }

    public boolean isLcdBacklightOn()
    {
        return lcdBacklightOn;
    }

}
