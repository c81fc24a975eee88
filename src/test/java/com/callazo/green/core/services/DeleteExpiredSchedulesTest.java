package com.callazo.green.core.services;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.RefName;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.sched.ScheduleUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The WEBSERVER runmode's static.deleteexpiredschedules item: at the configured deletion time it
 * deletes the dated schedules that have passed and keeps those still to come, on a system whose
 * network tree holds a site made as discovery makes one (its time zone set to the server's), and
 * queues its next run.
 */
public class DeleteExpiredSchedulesTest
{
    /**
     * hasSchedule reads here. It must be the node getSchedulesNode returns for the geographic tree
     * root.
     */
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
        // The two dates sit a week either side of today, well clear of the day boundary that
        // decides "passed".
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        // The deletion time is two seconds ahead, so it falls inside the waits below.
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
            // The site is cloned under the network tree with the server's time zone, as discovery
            // makes one.
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("$net"), "discovered");
            site.setTimeZone(CJTimeZone.getLocalTimeZoneId(), false);
            session.commit();
        }
        finally
        {
            session.close();
        }

        // Starting the item only schedules the deletion. The loop then polls up to 100 × 100 ms =
        // 10 s for the run.
        RunmodeItems.runStatic("static.deleteexpiredschedules", true);
        for (int i = 0; i < 100 && hasSchedule("holiday_past"); i++)
            Thread.sleep(100);
        assertFalse("the passed schedule was not deleted", hasSchedule("holiday_past"));
        // A schedule still to come survives the run.
        assertTrue(hasSchedule("holiday_next"));
        Date next = null;
        // The next run is queued after the deletion, so it is polled for in the same way.
        for (int i = 0; i < 100 && next == null; i++)
        {
            Thread.sleep(100);
            next = queuedRun();
        }
        assertNotNull("the next run was not queued", next);
        // The next run must come more than 23 h (82,800,000 ms) after this run, so it is the
        // following day's deletion time and not an immediate repeat.
        assertTrue(next.getTime() - soon.getTimeInMillis() > 23 * 3600 * 1000L);
    }

    /** When the deletion's next run is queued, or null. */
    private static Date queuedRun()
    {
        SortedMap queue = TimedEvent.getPriorityQueue();
        // The queue is locked while it is walked, so events added or removed by other threads
        // cannot disturb the iteration.
        synchronized (queue)
        {
            for (Object entry : queue.entrySet())
            {
                Object events = ((Map.Entry) entry).getValue();
                // A key's value is either a single event or a List of events due at the same time.
                // Both shapes are walked.
                for (Object event : events instanceof List ? (List) events : Collections.singletonList(events))
                    if (((TimedEvent) event).getName().equals("Delete Expired Schedules"))
                        return (Date) ((Map.Entry) entry).getKey();
            }
        }
        return null;
    }

    private static void addDateSchedule(CoreNode schedules, String name, Calendar day) throws Exception
    {
        CoreScheduleDateNode schedule = (CoreScheduleDateNode) schedules.createChild(NodeType.toNodeType("SCHEDULE-DATE"), name);
        // The definition names the occupancy category under the schedule categories. The DATE
        // child is made before the day is set.
        schedule.setAttribute(CoreNode.DEFINITION, RefName.SCHEDULE_CATEGORIES + "/occupancy");
        schedule.setDisplayName(name);
        schedule.createChild(NodeType.toNodeType("DATE"), "date");
        schedule.setDate(CJDateContent.fromCalendar(day));
    }

    private static boolean hasSchedule(String name) throws Exception
    {
        // A new session for each poll, so each check sees what the deleting run has committed.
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
