package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A recipient-list entry as a client writes it, checked against the days and hours it names.
 */
public class BACnetDestinationTest
{
    @Test
    public void aDestinationIsInEffectOnlyWithinItsDaysAndHours() throws Exception
    {
        ASNBuffer buf = new ASNBuffer(60);
        buf.encodeBitString(-1, new boolean[]{true, true, true, true, true, false, false});
        buf.encodeTime(-1, new byte[]{8, 0, 0, 0}, 4);
        buf.encodeTime(-1, new byte[]{17, 0, 0, 0}, 4);
        buf.encodeObjectId(0, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 1001));
        buf.encodeUnsigned(-1, 7);
        buf.encodeBoolean(-1, false);
        buf.encodeBitString(-1, new boolean[]{true, true, true});
        BACnetDestination d = BACnetDestination.decode(buf);
        // 6 March 2024 is a Wednesday, 9 March a Saturday
        assertTrue(d.isInEffect(new Date(124, 2, 6, 10, 0, 0)));
        assertFalse(d.isInEffect(new Date(124, 2, 6, 20, 0, 0)));
        assertFalse(d.isInEffect(new Date(124, 2, 9, 10, 0, 0)));
    }
}
