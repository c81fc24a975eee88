/*
 * Provides one system value, chosen by the xdata byte, as an analog output. The value is either
 * the environment's OA temperature, humidity or enthalpy, or a field of its current time. A byte
 * matching no case leaves present_value as it was, so the last value (0 at first) is provided
 * again.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

import java.util.Calendar;

public class MbSysvar extends Microblock
{
    public float present_value;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        final int type = exec.consumeXDataByte();

        switch (type)
        {
            case Microblock.SYS_OATEMP:
                present_value = exec.getOATemperature();
                break;
            case Microblock.SYS_OAHUM:
                present_value = exec.getOAHumidity();
                break;
            case Microblock.SYS_OANLP:
                present_value = exec.getOAEnthalpy();
                break;
            case Microblock.SYS_TIME:
                // Minutes since midnight: 14:30 gives 14*60+30 = 870.
                present_value = exec.getTime().get(Calendar.HOUR_OF_DAY)*60 + exec.getTime().get(Calendar.MINUTE);
                break;
            case Microblock.SYS_DOW:
                // Renumbers the days so Monday is 1 through Sunday 7, whereas Calendar numbers
                // Sunday as 1 and Saturday as 7.
                final int weekday = exec.getTime().get(Calendar.DAY_OF_WEEK);
                switch (weekday)
                {
                    case Calendar.SUNDAY:
                        present_value = 7F;
                        break;

                    case Calendar.MONDAY:
                        present_value = 1F;
                        break;

                    case Calendar.TUESDAY:
                        present_value = 2F;
                        break;

                    case Calendar.WEDNESDAY:
                        present_value = 3F;
                        break;

                    case Calendar.THURSDAY:
                        present_value = 4F;
                        break;

                    case Calendar.FRIDAY:
                        present_value = 5F;
                        break;

                    case Calendar.SATURDAY:
                        present_value = 6F;
                        break;
                }
                break;
            case Microblock.SYS_MDAY:
                // Calendar.DATE is the day of the month, counted from 1.
                present_value = exec.getTime().get(Calendar.DATE);
                break;
            case Microblock.SYS_MONTH:
                // Calendar counts months from 0, so 1 is added: March (2) becomes 3.
                present_value = exec.getTime().get(Calendar.MONTH) + 1;
                break;
            case Microblock.SYS_YEAR:
                present_value = exec.getTime().get(Calendar.YEAR);
                break;
            case Microblock.SYS_MINUTE:
                present_value = exec.getTime().get(Calendar.MINUTE);
                break;
            case Microblock.SYS_HOUR:
                // HOUR_OF_DAY uses the 24-hour clock, 0 to 23.
                present_value = exec.getTime().get(Calendar.HOUR_OF_DAY);
                break;
            case Microblock.SYS_SECONDS:
                present_value = exec.getTime().get(Calendar.SECOND);
                break;
        }
        exec.provideAnalogWire(present_value);
    }
}
