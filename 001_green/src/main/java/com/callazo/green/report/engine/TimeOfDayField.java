package com.callazo.green.report.engine;

import com.callazo.green.common.CJTimeContent;

/**
 * Formats a time value; any component equal to 255 means no data and is shown as "*".
 */
public class TimeOfDayField extends Field
{
    @Override
    protected String format (Object obj)
    {
        return format((CJTimeContent)obj);
    }

    private static boolean showHours = true;
    private static boolean showMinutes = true;
    private static boolean showSeconds = true;
    private static boolean showHundredths = true;
    private static boolean showAMPM = true;

    public static String format(CJTimeContent timeContent)
    {
        if(timeContent == null)
            return null;
        
        StringBuffer time = new StringBuffer();
        //need to know if there is no data (should we show hours?)

        if (showHours)
        {
            if (timeContent.hour == 255) // no data in this field
                time.append("*");
            else if (showAMPM)
            {
                // With AM/PM, hour 0 is shown as 12 and 13 to 23 as 1 to 11, for example
                // 14:05:09.07 gives "2:05:09:07 PM".
                if (timeContent.hour == 0)
                    time.append("12");
                else if (timeContent.hour > 12)
                    time.append(timeContent.hour - 12);
                else
                    time.append(timeContent.hour);
            }
            else
                time.append(timeContent.hour);

            // The separator is written only when a later component will follow.
            if (showMinutes|showSeconds|showHundredths)
                time.append(":");
        }

        //need to know if there is no data (should we show minutes?)
        if (showMinutes)
        {
            if (timeContent.minute == 255) // no data in this field
                time.append("*");
            else
                time.append((showHours && timeContent.minute < 10 ? "0" : "") + timeContent.minute);
            if (showSeconds|showHundredths)
                time.append(":");
        }

        //need to know if there is no data (should we show seconds?)
        if (showSeconds)
        {
            if (timeContent.second == 255) // no data in this field
                time.append("*");
            else
                time.append((showMinutes && timeContent.second < 10 ? "0" : "") + timeContent.second);
            if (showHundredths)
                time.append(":");
        }

        //need to know if there is no data (should we show hundredths?)
        if (showHundredths)
        {
            if (timeContent.hundred == 255) // no data in this field
                time.append("*");
            else
                time.append((showSeconds && timeContent.hundred < 10 ? "0" : "") + timeContent.hundred);
        }

        //if we are showing AM/PM then check to see if date is PM
        if (showAMPM)
        {
            // A missing hour of 255 also counts as PM.
            boolean pmValue = (timeContent.hour >= 12);

            time.append(" ");
            time.append(pmValue ? "PM" : "AM");
        }

        return time.toString();
    }
}
