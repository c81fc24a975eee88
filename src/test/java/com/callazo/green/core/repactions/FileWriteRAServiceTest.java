package com.callazo.green.core.repactions;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The event manager hands an alarm to the file write action on its location. Without a licence the
 * action's runmode item is refused (its isServiceStartable gate) and the event manager launches no
 * actions for new alarms; behind the gate, the action started directly writes the line for an alarm
 * an operator forces back to normal, and an action set for alarms only is not launched for it;
 * deleting the alarm deletes its action record.
 */
public class FileWriteRAServiceTest
{
    private static File outFile;

    @BeforeClass
    public static void startServices() throws Exception
    {
        ServiceTestSystems.open("filewritesys");
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        assertNull("started without a licence", RunmodeItems.startService("service.filewritera"));
        RunmodeItems.startBehindGate("service.filewritera");
        // The action's relative file name resolves in the system directory.
        outFile = new File(Core.getSystemDirectory(), "alarms.txt");
        RANotifications.add("/trees/geographic", "FileWriteRA", "$to_state$: $short_text$",
                            Collections.singletonMap("filename", "alarms.txt"));
        // an action for alarms only, which a return to normal does not launch
        RANotifications.add("/trees/geographic", "FileWriteRA", 1, "$to_state$: $short_text$",
                            Collections.singletonMap("filename", "alarms-only.txt"));
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.filewritera");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void forcedNormalAlarmIsWrittenToTheFile() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Boiler 1 trip", "bob");
        // Only one action runs because the alarms-only action is not launched for a return to
        // normal.
        assertEquals(1, actions.size());
        assertFalse(new File(Core.getSystemDirectory(), "alarms-only.txt").exists());
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());
        List<String> lines = Files.readAllLines(outFile.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        // Only the text before " on " is compared, so the check holds whatever the rest of the
        // line carries.
        assertEquals("NORMAL: Alarm was forced to NORMAL by operator bob", lines.get(0).substring(0, lines.get(0).indexOf(" on ")));

        // the operator deletes the alarm that launched the action: its action record goes with it
        assertEquals(1, CoreRARecordManager.getEventRAs(action.getEventRecordID()).size());
        EventRequestContainer delete = new EventRequestContainer();
        delete.setRecordID(action.getEventRecordID());
        delete.setOperator(Operator.getOperator("bob"));
        // The synchronous request returns after the deletion, so the next assertion sees its
        // effect.
        Core.findService("EventManager").doSyncServiceRequest(
            new EventServiceRequest(EventServiceRequest.TYPE_EVENT_DELETE, 20, delete, null),
            new CJNamedIntValue("test.timeout", 10000));
        assertTrue(CoreRARecordManager.getEventRAs(action.getEventRecordID()).isEmpty());
    }
}
