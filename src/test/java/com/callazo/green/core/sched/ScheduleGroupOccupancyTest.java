package com.callazo.green.core.sched;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The occupancy of a schedule group, resolved as the alarm actions' run condition resolves it
 * (ScheduleUtility.getScheduleState over the system's occupancy schedule category): unoccupied,
 * the category's default value, until a schedule of the group makes today occupied.
 */
public class ScheduleGroupOccupancyTest
{
    /**
     * The group created in openSystem.
     */
    private static final String GROUP = "/trees/groups/schedulegroups/office";

    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("occsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The group starts with an empty "members" child and no schedules, so its state is the
            // category default.
            CoreNode group = session.getExpectedNode("/trees/groups/schedulegroups").createChild(NodeType.toNodeType("SCHEDULE-GROUP"), "office");
            group.createChild(NodeType.toNodeType("NODE"), "members");
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    @Test
    public void aScheduleOfTheGroupMakesItOccupied() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode group = session.getExpectedNode(GROUP);
            // With no schedule yet, the state is the occupancy category's default value, "false".
            assertEquals("false", ScheduleUtility.getScheduleState(group, ScheduleCategory.OCCUPANCY.toString(), Calendar.getInstance()));

            // a schedule for today: occupied from the start of the day
            ScheduleCategory occupancy = new ScheduleCategory(session, ScheduleCategory.OCCUPANCY.toString());
            // (cloned from the date schedule template, as the schedules page adds one)
            CoreScheduleDateNode today = (CoreScheduleDateNode) session.getExpectedNode("/defs/core/scheduleclones/date").clone(ScheduleUtility.getSchedulesNode(group, true), "today");
            // This ties the new schedule to the occupancy category, the category the state is read
            // for.
            today.setCoreNodeAttribute(CoreNode.DEFINITION, occupancy.getBaseNode());
            today.setDate(CJDateContent.fromCalendar(Calendar.getInstance()));
            // A transition to "true" at 00:00:00.000 covers the whole day, so the check holds
            // whenever the test runs.
            today.insertTransitionNode(occupancy.getAllowedValueNode("true"), new CJTimeContent(0, 0, 0, 0));
            session.commit();

            assertEquals("true", ScheduleUtility.getScheduleState(group, ScheduleCategory.OCCUPANCY.toString(), Calendar.getInstance()));
        }
        finally
        {
            session.close();
        }
    }
}
