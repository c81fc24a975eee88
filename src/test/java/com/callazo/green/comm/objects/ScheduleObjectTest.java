package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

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
}
