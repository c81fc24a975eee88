package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shell's schedule check (`checksched`) over telnet: a schedule of the occupancy category made
 * from the date schedule template, with its transitions, passes; a schedule without its
 * "schedule" (transitions) child is reported as corrupt and deleted.
 */
public class CheckschedCommandTest
{
    /**
     * The schedules node getSchedulesNode makes under the site; checksched reports the broken
     * schedule by a path under it.
     */
    private static final String SCHEDULES = "/trees/geographic/site/~schedules";
    private static int telnetPort;

    @BeforeClass
    public static void openSystemAndShell() throws Exception
    {
        ServiceTestSystems.open("checkschedsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            ScheduleCategory occupancy = new ScheduleCategory(session, ScheduleCategory.OCCUPANCY.toString());
            CoreNode schedules = ScheduleUtility.getSchedulesNode(session.getExpectedNode("/trees/geographic/site"), true);
            // occupied from 8:00 to 18:00 today
            CoreScheduleDateNode today = (CoreScheduleDateNode) session.getExpectedNode("/defs/core/scheduleclones/date").clone(schedules, "today");
            // The DEFINITION is the occupancy category's base node, and the transitions below take
            // its allowed values "true" and "false".
            today.setCoreNodeAttribute(CoreNode.DEFINITION, occupancy.getBaseNode());
            today.setDate(CJDateContent.fromCalendar(Calendar.getInstance()));
            today.insertTransitionNode(occupancy.getAllowedValueNode("true"), new CJTimeContent(8, 0, 0, 0));
            today.insertTransitionNode(occupancy.getAllowedValueNode("false"), new CJTimeContent(18, 0, 0, 0));
            // and one that lost its transitions
            CoreScheduleDateNode broken = (CoreScheduleDateNode) schedules.createChild(NodeType.toNodeType("SCHEDULE-DATE"), "broken");
            // Made with createChild rather than cloned from the date template, so it has a
            // definition and a date but no "schedule" child; that is what checksched reports as
            // corrupt.
            broken.setCoreNodeAttribute(CoreNode.DEFINITION, occupancy.getBaseNode());
            broken.createChild(NodeType.toNodeType("DATE"), "date");
            broken.setDate(CJDateContent.fromCalendar(Calendar.getInstance()));
            // checksched quotes this display name in its report, as "Broken".
            broken.setDisplayName("Broken");
            session.commit();
        }
        finally
        {
            session.close();
        }

        TestOperators.add("judy", "Judy", "Aspen-19", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    @Test
    public void checkschedDeletesOnlyTheCorruptSchedule() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("judy", "Aspen-19");
            String checked = t.command("checksched");
            assertTrue(checked, checked.contains("Found corrupt schedule \"Broken\" at " + SCHEDULES + "/broken"));
            // The 2 counts both schedules under SCHEDULES, today and broken; the 1 is broken
            // alone.
            assertTrue(checked, checked.contains("2 schedules found. 1 problems found and deleted."));
            t.exit();
        }
        // Opened after the shell has exited, so it reads what checksched left in the database.
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode schedules = session.getExpectedNode(SCHEDULES);
            assertTrue(schedules.hasChild("today"));
            assertFalse(schedules.hasChild("broken"));
        }
        finally
        {
            session.close();
        }
    }
}
