package com.callazo.green.core.services;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The WEBSERVER runmode's static.timesync item: at the system's time-sync time (rescheduled when
 * it is changed) it sends a BACnet TimeSynchronization to each device of the connected networks.
 * The simulated device (its connection started behind the licence check) receives it, with the
 * server's time. The shell's `timesync` command does the same from a network-tree node, and
 * refuses elsewhere.
 */
public class TimeSyncServiceDeviceTest
{
    private static final int PORT = 47976;
    /**
     * Capacity is 10. ArrayBlockingQueue.add throws IllegalStateException when the queue is full,
     * so each test clears it first.
     */
    private static final BlockingQueue<CJTimeStamp> received = new ArrayBlockingQueue<CJTimeStamp>(10);
    private static int telnetPort;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        SimulatedBACnetSystem.open("timesyncsys", PORT, new Properties());
        // the device notes the time synchronizations it receives
        SimulatedBACnetSystem.simulator.getServer().registerUnconfirmedServiceHandler(BACnetServicesSupported.TIME_SYNCHRONIZATION,
            new IBACnetServiceExecutor()
            {
                public void execute(BACnetServer server, BACnetPacket p) throws CommException
                {
                    received.add(p.getAsnBuffer().decodeDateTime(-1));
                }
            });
        // The connection starts after the handler is registered, so no synchronization arrives
        // unrecorded.
        SimulatedBACnetSystem.startInConnectionManager();

        // This operator holds the manual command privileges the shell's timesync command needs.
        TestOperators.add("kate", "Kate", "Rowan-23", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        // The telnet port is kept for the shell test.
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        // The item is stopped before the simulator closes, so no synchronization is sent to a
        // closed device.
        RunmodeItems.runStatic("static.timesync", false);
        SimulatedBACnetSystem.close();
    }

    @Test
    public void theDeviceIsSynchronizedAtTheTimeSyncTime() throws Exception
    {
        // Cleared so that a synchronization left over from another test cannot satisfy this one.
        received.clear();
        startAndSyncSoon();
        // The 10 s wait covers the 2 s delay plus the rescheduling.
        CJTimeStamp time = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("the device received no time synchronization", time);
        // The time the device received is compared with the local clock. Up to 5,000 ms either way
        // is accepted.
        long skew = Math.abs(time.getDate().getTime() - System.currentTimeMillis());
        assertTrue("the device was set " + skew + " ms off", skew < 5000);
    }

    /**
     * Starts the static.timesync item, and the operator moves the time-sync time to in two seconds
     * on the system settings page (the business rules on): the service is rescheduled.
     */
    public static void startAndSyncSoon() throws Exception
    {
        // The item is already running when the time changes, so the change has to reschedule it.
        RunmodeItems.runStatic("static.timesync", true);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 2);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The standard context applies the business rules as the settings page does. The
            // rescheduling relies on them.
            session.setContext(CoreDataSession.CONTEXT_STANDARD);
            ((CoreTimeNode) session.getExpectedNode("/trees/config/system/timesync/timesynctime")).setValue(CJTimeContent.fromCalendar(soon));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * The operator turns automatic time sync off, moves the time-sync time to in a few seconds and
     * turns it on again: the device is synchronized at that time.
     */
    @Test
    public void theDeviceIsSynchronizedOnceAutomaticTimeSyncIsTurnedBackOn() throws Exception
    {
        received.clear();
        RunmodeItems.runStatic("static.timesync", true);
        Calendar soon = Calendar.getInstance();
        // Four seconds leaves room for the three commits below before the time passes.
        soon.add(Calendar.SECOND, 4);
        // Each change is its own session and commit, like three separate saves on the page.
        setConfig("autotimesyncenable", "false");
        setConfig("timesynctime", CJTimeContent.fromCalendar(soon));
        setConfig("autotimesyncenable", "true");
        // The 12 s wait covers the 4 s delay and the three saves.
        assertNotNull("the device received no time synchronization", received.poll(12, TimeUnit.SECONDS));
    }

    private static void setConfig(String name, Object value) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            session.setContext(CoreDataSession.CONTEXT_STANDARD);
            // Time settings go through CoreTimeNode.setValue. Anything else is written as a
            // string.
            if (value instanceof CJTimeContent)
                ((CoreTimeNode) session.getExpectedNode("/trees/config/system/timesync/" + name)).setValue((CJTimeContent) value);
            else
                session.getExpectedNode("/trees/config/system/timesync/" + name).setValueString((String) value);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void theTimesyncCommandSynchronizesTheDevicesUnderItsNode() throws Exception
    {
        received.clear();
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("kate", "Rowan-23");
            // Run right after login, outside the network tree, the command is refused.
            String refused = t.command("timesync");
            assertTrue(refused, refused.contains("Timesync can be done only from the network tree"));
            // From the simulated device's node in the network tree, the same command is accepted.
            t.command("cd " + SimulatedBACnetSystem.devicePath);
            t.command("timesync");
            t.exit();
        }
        // The try block has already closed the terminal. The synchronization still arrives within
        // 10 s.
        assertNotNull("the device received no time synchronization", received.poll(10, TimeUnit.SECONDS));
    }
}
