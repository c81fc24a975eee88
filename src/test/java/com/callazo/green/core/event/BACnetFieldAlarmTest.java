package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A field alarm: 010's simulated BACnet device sends an event notification to the server's
 * BACnet/IP connection (started behind the licence check), and the event manager, started as the
 * WEBSERVER runmode's service.eventmanager item, logs it in the event database. The event manager
 * logs BACnet alarms only where the product's licence has the BACnet events feature; the test
 * switches them on behind that check, as it starts the licensed connection.
 */
public class BACnetFieldAlarmTest
{
    private static final int PORT = 47979;

    @BeforeClass
    public static void startDeviceAndEventManager() throws Exception
    {
        SimulatedBACnetSystem.open("fieldalarmsys", PORT, new Properties());
        SimulatedBACnetSystem.startInConnectionManager();
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // Found by name as a string, so renaming the field throws NoSuchFieldException; it is set
        // on the running instance, so it must follow startService.
        Field bacnetEvents = CoreEventManager.class.getDeclaredField("bacnetEventsEnabled");
        bacnetEvents.setAccessible(true);
        bacnetEvents.setBoolean(Core.findService("EventManager"), true);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        RunmodeItems.stopService("service.eventmanager");
        SimulatedBACnetSystem.close();
    }

    @Test
    public void theDevicesEventNotificationIsLoggedAsAnAlarm() throws Exception
    {
        // the device's binary value 5:1 goes into alarm: an unconfirmed change-of-state event
        // notification to the server's connection (127.0.0.1), whose acknowledgement is required
        BACnetPacket p = new BACnetPacket();
        // The BACnet/IP address is four IP bytes and the port big-endian: 47979 is 0xBB6B, giving
        // 0xBB then 0x6B.
        p.setDestinationAddress(new BACnetAddress(0, new byte[]{127, 0, 0, 1, (byte) (PORT >> 8), (byte) PORT}));
        // Service choice 3 is the unconfirmed event notification; the context tags below follow
        // its parameters in ascending order.
        p.setServiceChoice(3);
        p.encodeUnsigned(0, 1);
        p.encodeObjectId(1, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, SimulatedBACnetSystem.SIM_INSTANCE));
        p.encodeObjectId(2, BACnet.makeObjid(5, 1));
        // The time stamp is constructed: choice 2, a date-time, wrapped in opening and closing tag
        // 3.
        p.encodeOpen(3);
        p.encodeDateTime(2, new CJTimeStamp(new Date()));
        p.encodeClose(3);
        // Notification class 1 and priority 100; below, notify type 0 is an alarm and the
        // transition runs from normal (0) to offnormal (2).
        p.encodeUnsigned(4, 1);
        p.encodeUnsigned(5, 100);
        p.encodeEnumerated(6, 1);
        p.encodeCharacterString(7, "Pump 1 failed", (byte) 0);
        p.encodeEnumerated(8, 0);
        p.encodeBoolean(9, true);
        p.encodeEnumerated(10, 0);
        p.encodeEnumerated(11, 2);
        SimulatedBACnetSystem.simulator.getAppLayer().sendUnconfirmed(p);

        CoreEventManagerServiceTest.waitForRecordCount(1);
        CoreEventRecord record = (CoreEventRecord) CoreEventRecordManager.getRecords(new EventFilter(), 10).get(0);
        assertEquals("Pump 1 failed", record.getShortText());
        // Template and category both read "unknown" for this notification, and the object is the
        // event object, not the initiating device.
        assertEquals("unknown unknown", record.getTemplate() + " " + record.getCategory());
        assertEquals(BACnet.makeObjid(5, 1), record.getObject());
    }
}
