package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.EveryKind;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A system holding a location of every kind the proxies copy and the system-wide kinds
 * (EveryKind) goes through an AutoBuilder library into a new system, as the AutoBuilder's command
 * line exports and builds one: the location arrives holding the same (less its membership of the
 * schedule group), and so do the schedule group, the alarm templates, the custom view with its
 * rule and the report definition.
 */
public class EveryKindLibraryTest
{
    /**
     * Closes whatever the test left open, including after a failed assertion.
     */
    @After
    public void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void everyKindGoesThroughALibrary() throws Exception
    {
        File dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("kindsrc", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "kindsrc");
        CoreDatabaseServer.openForServer();
        EveryKind.make(dir);
        // Closed so the export runs against a closed kindsrc.
        CoreDatabaseServer.close();

        File library = new File(dir, "kindsrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:kindsrc", "-autolib:" + library}));
        // the AutoBuilder's import of the library into a new system, with the calendar the calendar
        // schedule names made there before the library is pasted, as libraries carry no calendars
        AutoBuilderLibraries.importInto(library, "kinddst", EveryKind::addCalendar);

        CJProduct.setProperty("system_directory", "kinddst");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open();
        try
        {
            // the library's site takes the place of the new system's default one
            assertEquals(1, session.getExpectedNode("$geo").getChildrenByType(NodeType.toNodeType("AREA")).size());
            // the schedule group arrives, but not its member: groups are pasted before the trees
            List<String> kinds = new ArrayList<String>(EveryKind.KINDS);
            // A copy is edited so EveryKind.KINDS stays whole for other tests.
            kinds.remove("group office");
            assertEquals(kinds, EveryKind.describe(session, EveryKind.LOCATION));
            assertEquals("SCHEDULE-GROUP", NodeType.toString(ScheduleUtility.getScheduleGroupsBase(session).getChild("office").getNodeType()));
            CoreNode bacnet = session.getExpectedNode(RefName.EVENT_TEMPLATES_BACNET);
            // The alarm templates keep their texts through the library.
            assertEquals("fan fault", bacnet.getChild("fan").eval("faultshort"));
            assertEquals("pump stopped", bacnet.getChild("pump").eval("alarmtext"));
            // Takes the first user-defined source tree. This holds only while the custom view is
            // the only such tree in kinddst.
            CoreNode view = (CoreNode) TreeType.getTrees(TreeType.ALL_USER_DEFINED_SOURCE_TREE_TYPES, session).get(0);
            // The view's tab name followed by its sorted rules, so the rule and its parent and
            // child arrive together.
            assertEquals("Airflow [T&B Airflow parent=vav_parent child=vav_child]",
                    view.eval("view_attributes/tab_name") + " " + new RuleManager(view).getSortedRulesForTree());
            assertEquals("REPORT-DEFINITION", NodeType.toString(session.getExpectedNode("/defs/reports/changes").getNodeType()));
        }
        finally
        {
            session.close();
        }
    }
}
