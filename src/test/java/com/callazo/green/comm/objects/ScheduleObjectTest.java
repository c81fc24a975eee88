package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A schedule object as a client writes and reads it.
 */
public class ScheduleObjectTest
{
    @Test
    public void anExceptionScheduleGrownByItsSizeCanBeReadBack() throws Exception
    {
        ScheduleObject so = new ScheduleObject(1);
        ASNBuffer size = new ASNBuffer(10);
        size.encodeUnsigned(-1, 2);
        byte[] data = size.getData();
        so.decodeProperty(new BACnetPacket(data, data.length), BACnet.PropertyId.EXCEPTION_SCHEDULE, 0, -1);

        BACnetPacket p = new BACnetPacket();
        so.encodeProperty(p, BACnet.PropertyId.PRESENT_VALUE, -1);
        so.encodeProperty(p, BACnet.PropertyId.EXCEPTION_SCHEDULE, -1);
        assertTrue(p.getAsnBuffer().getData().length > 0);
    }

    @Test
    public void aDailyScheduleWrittenTheDayBeforeGivesTheValueForTheTimeOfDay() throws Exception
    {
        ScheduleObject so = new ScheduleObject(1);
        Field weekly = ScheduleObject.class.getDeclaredField("weekly_schedule");
        weekly.setAccessible(true);
        Calendar now = new GregorianCalendar();
        // BACnet days run Monday 1 to Sunday 7
        int bacnetDay = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        ScheduleObject.BACnetDailySchedule today = ((List<ScheduleObject.BACnetDailySchedule>)weekly.get(so)).get(bacnetDay - 1);
        // the times as a write the day before holds them: on that day
        Calendar yesterday = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) - 1);
        today.timeValuePairs.put(yesterday.getTimeInMillis(), 1);
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 59);
        yesterday.set(Calendar.SECOND, 59);
        today.timeValuePairs.put(yesterday.getTimeInMillis(), 0);

        Method presentValue = ScheduleObject.class.getDeclaredMethod("getPresentValue");
        presentValue.setAccessible(true);
        assertEquals(Integer.valueOf(1), presentValue.invoke(so));
    }
}
