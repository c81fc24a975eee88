package com.callazo.green.core.event;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.core.comm.connection.SimulatedCMnetSystem;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A CMnet gateway's bit alarm: the CMnet/IP connection (started behind the licence check) polls
 * the gateway stand-in, which holds an alarm of its module 8, and the event manager, started as the
 * WEBSERVER runmode's service.eventmanager item, logs it in the event database with the template and
 * category of bit alarms that new systems carry. CMnet alarms are polled and logged only where the
 * licence has the CMnet events feature; the test switches them on behind that check.
 */
public class CMnetFieldAlarmTest
{
    @BeforeClass
    public static void startGatewayAndEventManager() throws Exception
    {
        SimulatedCMnetSystem.open("cmnetalarmsys", 47963);
        // bit 14 of the module's built-in function block: its text A249, an alarm
        SimulatedCMnetSystem.gateway.raiseAlarm(SimulatedCMnetSystem.MODULE, 0, '2', 0x4000);
        SimulatedCMnetSystem.startInConnectionManager();
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // Set by field name on the running service, so it must follow startService; a renamed
        // field throws NoSuchFieldException.
        Field cmnetEvents = CoreEventManager.class.getDeclaredField("cmnetEventsEnabled");
        cmnetEvents.setAccessible(true);
        cmnetEvents.setBoolean(Core.findService("EventManager"), true);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        RunmodeItems.stopService("service.eventmanager");
        SimulatedCMnetSystem.close();
    }

    @Test
    public void theGatewaysBitAlarmIsLoggedAsAnAlarm() throws Exception
    {
        SimulatedCMnetSystem.switchOnEventsBehindLicence();
        CoreEventManagerServiceTest.waitForRecordCount(1);
        CoreEventRecord record = (CoreEventRecord) CoreEventRecordManager.getRecords(new EventFilter(), 10).get(0);
        assertEquals("alert_auto general_alarm", record.getTemplate() + " " + record.getCategory());
        // The expected device is CommUtility's string form of the record's int device id.
        assertEquals("65:508", CommUtility.intToString(record.getDevice()));
        assertTrue(record.getShortText(), record.getShortText().contains("(1,5,8,0) Event: A249"));
        // The clearing request is looked for only once the record exists, with no wait of its own.
        assertTrue("the gateway's alarms are cleared once read", SimulatedCMnetSystem.gateway.getLog().contains("REQUEST {5B88}"));
    }
}
