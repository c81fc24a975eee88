package com.callazo.green.core.services;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.sched.ScheduleUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The WEBSERVER runmode's static.deleteexpiredschedules item: at the configured deletion time it
 * deletes the dated schedules that have passed and keeps those still to come.
 */
public class DeleteExpiredSchedulesTest
{
    private static final String SCHEDULES = "/trees/geographic/" + RefName.SCHEDULES;

    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("schedsys");
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    @Test
    public void passedScheduleIsDeletedAtTheDeletionTime() throws Exception
    {
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 2);

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // a holiday schedule (of the system's occupancy category) last week and one next week
            // on the system location (the geographic tree root)
            CoreNode schedules = ScheduleUtility.getSchedulesNode(session.getExpectedNode("/trees/geographic"), true);
            addDateSchedule(schedules, "holiday_past", lastWeek);
            addDateSchedule(schedules, "holiday_next", nextWeek);
            ((CoreTimeNode) session.getExpectedNode("/trees/config/system/scheduledeletion/deletiontime")).setValue(CJTimeContent.fromCalendar(soon));
            session.commit();
        }
        finally
        {
            session.close();
        }

        RunmodeItems.runStatic("static.deleteexpiredschedules", true);
        for (int i = 0; i < 100 && hasSchedule("holiday_past"); i++)
            Thread.sleep(100);
        assertFalse("the passed schedule was not deleted", hasSchedule("holiday_past"));
        assertTrue(hasSchedule("holiday_next"));
    }

    private static void addDateSchedule(CoreNode schedules, String name, Calendar day) throws Exception
    {
        CoreScheduleDateNode schedule = (CoreScheduleDateNode) schedules.createChild(NodeType.toNodeType("SCHEDULE-DATE"), name);
        schedule.setAttribute(CoreNode.DEFINITION, RefName.SCHEDULE_CATEGORIES + "/occupancy");
        schedule.setDisplayName(name);
        schedule.createChild(NodeType.toNodeType("DATE"), "date");
        schedule.setDate(CJDateContent.fromCalendar(day));
    }

    private static boolean hasSchedule(String name) throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            return session.getExpectedNode(SCHEDULES).hasChild(name);
        }
        finally
        {
            session.close();
        }
    }
}
