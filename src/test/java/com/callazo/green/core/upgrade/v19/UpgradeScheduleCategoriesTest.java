package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeUtilityStepTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The schedule-category upgrade (the upgrade task an upgrade file names at #schedulecategories)
 * folds the interop_occupancy category into occupancy: a schedule of interop_occupancy made from
 * the date schedule template, with its transitions, keeps them, now pointing at occupancy's values.
 */
public class UpgradeScheduleCategoriesTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("schedupgsys");
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    @Test
    public void transitionsFollowTheMergedCategory() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode categories = session.getExpectedNode("#schedulecategories");
            // The copy carries occupancy's allowed values and is keyed by its own name, the name
            // the ScheduleCategory below is made from.
            categories.getChild("occupancy").clone(categories, "interop_occupancy").setAttribute(CoreNode.KEY, "interop_occupancy");
            // Committed before the category is read back from the session.
            session.commit();
            ScheduleCategory interop = new ScheduleCategory(session, "interop_occupancy");
            CoreNode schedules = ScheduleUtility.getSchedulesNode(session.getExpectedNode("$geo/site"), true);
            CoreScheduleDateNode today = (CoreScheduleDateNode) session.getExpectedNode("/defs/core/scheduleclones/date").clone(schedules, "today");
            // The definition pointing at interop_occupancy's base node makes this a schedule of
            // that category.
            today.setCoreNodeAttribute(CoreNode.DEFINITION, interop.getBaseNode());
            today.setDate(CJDateContent.fromCalendar(Calendar.getInstance()));
            // True at 8:00 and false at 18:00; after the upgrade these must point at occupancy's
            // occupied and unoccupied.
            today.insertTransitionNode(interop.getAllowedValueNode("true"), new CJTimeContent(8, 0, 0, 0));
            today.insertTransitionNode(interop.getAllowedValueNode("false"), new CJTimeContent(18, 0, 0, 0));
            session.commit();

            // From version 11.0; the messages are collected and discarded.
            UpgradeContext ctx = new UpgradeContext(new ServiceUserSession("UpgradeTest"), "11.0", null, new UpgradeUtilityStepTest.Reporter(new ArrayList<String>()));
            // The task works in this writable session, which is committed right after it.
            ctx.setSession(session);
            new UpgradeScheduleCategories().doWork(ctx, categories, null);
            session.commit();
        }
        finally
        {
            session.close();
        }

        // A fresh session, so the checks read what was committed.
        session = CoreDataSession.open();
        try
        {
            assertFalse(session.getExpectedNode("#schedulecategories").hasChild("interop_occupancy"));
            CoreScheduleNode today = (CoreScheduleNode) session.getExpectedNode("$geo/site/~schedules/today");
            List<String> transitions = new ArrayList<String>();
            for (Object t : today.getTransitionNodes())
                transitions.add(((CoreNode) t).getValueString() + "=" + ((CoreNode) t).getCoreNodeAttribute(CoreNode.DEFINITION).getFullPath());
            assertEquals("[8:0:0:0=#schedulecategories/occupancy/allowedvalues/occupied, "
                    + "18:0:0:0=#schedulecategories/occupancy/allowedvalues/unoccupied]", transitions.toString());
        }
        finally
        {
            session.close();
        }
    }
}
