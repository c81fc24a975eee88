package com.callazo.green.core.event;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The event manager, started as the WEBSERVER runmode's service.eventmanager item on a system
 * database: a system alarm posted to it lands in the event database, and its auto-delete removes
 * closed alarms older than the configured age; it reads the new system's setting to drop alarms of
 * unknown source without a fault, and again when the setting is written.
 */
public class CoreEventManagerServiceTest
{
    @BeforeClass
    public static void startEventManager() throws Exception
    {
        ServiceTestSystems.open("eventsys");
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
    }

    /** Alarms older than this many days go at the next auto-delete (the system settings page writes it). */
    static void setAlarmAge(int days) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.getExpectedNode("/trees/config/system/eventDeletion/eventAge").setValueString(Integer.toString(days));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void stopEventManager() throws Exception
    {
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void systemAlarmIsLoggedAndAutoDeleted() throws Exception
    {
        ServiceTestSystems.nextServerSecond();
        CoreEventManager.systemError(CoreEventManager.SYSTEM_ERROR, "Chiller 3 lost", "Chiller 3 stopped answering", 0);
        waitForRecordCount(1);

        EventFilter filter = new EventFilter();
        CoreEventRecord record = (CoreEventRecord) CoreEventRecordManager.getRecords(filter, 10).get(0);
        assertEquals("Chiller 3 lost", record.getShortText());
        assertEquals("system_error", record.getCategory());
        // A new system alarm is pending acknowledgement; auto-delete removes only closed alarms,
        // hence the acknowledge below.
        assertTrue(record.getAckPending());

        // the operator acknowledges it on the alarms page; the acknowledged system alarm is closed
        EventRequestContainer ack = new EventRequestContainer();
        ack.setRecordID(record.getRecordID());
        ack.setOperator(ServiceTestSystems.addOperator("alice"));
        EventServiceRequest request = new EventServiceRequest(EventServiceRequest.TYPE_EVENT_ACKNOWLEDGE, 20, ack, null);
        // Synchronous, with a 10000 ms timeout; the record is read back at once, so it must be
        // closed when the call returns.
        Core.findService("EventManager").doSyncServiceRequest(request, new CJNamedIntValue("test.timeout", 10000));
        CoreEventRecord acked = CoreEventRecordManager.selectRecord(record.getRecordID());
        assertTrue(acked.getIncidentClosed());

        // an age of 0 days takes every alarm closed before the server's clock (CJIO, a second's tick) now
        setAlarmAge(0);
        CoreEventManager.reloadAutoDelete();
        // The clock ticks in whole seconds, so an alarm closed in the current second is not yet
        // older than 0 days; this waits until server time is strictly past the close time.
        while (CJIO.currentTimeMillis() <= acked.getIncidentClosedTime().getTime())
            Thread.sleep(100);
        // The reload finishes in the background; deleting before this status shows could still use
        // the old age.
        waitForStatus("Finished processing load auto-delete info");
        CoreEventManager.doAutoDeleteNow();
        assertEquals(0, CoreEventRecordManager.getRecordCount());
    }

    @Test
    public void ignoreUnknownSourceSettingIsReadWithoutFault() throws Exception
    {
        File faults = new File(FileLogger.getCurrentLogDirectory(), "fault.txt");
        // length() is 0 if fault.txt does not exist yet; only what is appended after this point is
        // checked, so earlier faults do not fail the test.
        long before = faults.length();
        CoreEventManager.resetInitialized();
        assertFalse(CoreEventManager.getIsIgnoreEventsEnabled());
        String logged = faults.exists() ? new String(Files.readAllBytes(faults.toPath())).substring((int) before) : "";
        assertFalse(logged, logged.contains("ignoreUnknownEvents"));

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.getExpectedNode("/trees/config/system/ignore_unknownsource_events").setValueString("true");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // No resetInitialized here: the committed write alone must bring in the new value.
        assertTrue(CoreEventManager.getIsIgnoreEventsEnabled());
    }

    @Test
    public void alarmDeleteGoesOnWhenTheArchiveFileCannotBeOpened() throws Exception
    {
        // archiving on, to a file in a folder that is a plain file, so it cannot be opened
        File notAFolder = new File(Core.getSystemDirectory(), "archives");
        // createNewFile is false when the name exists; isFile then accepts a file left by an
        // earlier run, but not a folder.
        assertTrue(notAFolder.createNewFile() || notAFolder.isFile());
        setArchive(true, new File(notAFolder, "alarmdel.txt").getAbsolutePath());
        Operator carol = ServiceTestSystems.addOperator("carol");
        try
        {
            ServiceTestSystems.nextServerSecond();
            CoreEventManager.systemError(CoreEventManager.SYSTEM_ERROR, "Pump 2 lost", "Pump 2 stopped answering", 0);
            waitForRecordCount(1);
            CoreEventRecord record = (CoreEventRecord) CoreEventRecordManager.getRecords(new EventFilter(), 10).get(0);

            // the operator deletes it on the alarms page: the delete finishes (the archive
            // failure is reported as a system alarm of its own)
            deleteAlarm(record.getRecordID(), carol);
            // Only the deleted id is checked: the archive failure adds an alarm of its own, so the
            // count need not be zero.
            for (Object left : CoreEventRecordManager.getRecords(new EventFilter(), 10))
                assertFalse(record.getRecordID() == ((CoreEventRecord) left).getRecordID());
        }
        finally
        {
            // Archiving goes off and every record left is deleted, the archive failure alarm
            // included, so tests waiting for a count of 1 start from an empty database.
            setArchive(false, "alarmdel.txt");
            for (Object left : CoreEventRecordManager.getRecords(new EventFilter(), 10))
                deleteAlarm(((CoreEventRecord) left).getRecordID(), carol);
        }
    }

    private static void deleteAlarm(long recordID, Operator operator) throws Exception
    {
        EventRequestContainer delete = new EventRequestContainer();
        delete.setRecordID(recordID);
        delete.setOperator(operator);
        EventServiceRequest request = new EventServiceRequest(EventServiceRequest.TYPE_EVENT_DELETE, 20, delete, null);
        Core.findService("EventManager").doSyncServiceRequest(request, new CJNamedIntValue("test.timeout", 10000));
        // The failure result is the message, so a failed delete says why.
        assertFalse(String.valueOf(request.getResultFailure()), request.failed());
    }

    /** The alarm deletion archive settings, as the system settings page writes them. */
    private static void setArchive(boolean enabled, String fileName) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.getExpectedNode("/trees/config/system/eventDeletion/archiveEnable").setValueString(Boolean.toString(enabled));
            session.getExpectedNode("/trees/config/system/eventDeletion/archiveFilename").setValueString(fileName);
            session.commit();
        }
        finally
        {
            session.close();
        }
        // Sent synchronously so the manager holds the new archive settings before the next delete.
        Core.findService("EventManager").doSyncServiceRequest(
            new EventServiceRequest(EventServiceRequest.TYPE_EVENT_LOADAUTODELETE, 30, null, null),
            new CJNamedIntValue("test.timeout", 10000));
    }

    private static void waitForStatus(String status) throws InterruptedException
    {
        CoreEventManager manager = (CoreEventManager) Core.findService("EventManager");
        // Up to 100 polls at 100 ms, about 10 s, then the assert shows the actual status on a
        // timeout.
        for (int i = 0; i < 100 && !status.equals(manager.getStatus()); i++)
            Thread.sleep(100);
        assertEquals(status, manager.getStatus());
    }

    static void waitForRecordCount(int count) throws InterruptedException
    {
        // Waits for an exact count, about 10 s at most; an overshoot shows only at the timeout.
        // Package-private so the field alarm tests share it.
        for (int i = 0; i < 100 && CoreEventRecordManager.getRecordCount() != count; i++)
            Thread.sleep(100);
        assertEquals(count, CoreEventRecordManager.getRecordCount());
    }
}
