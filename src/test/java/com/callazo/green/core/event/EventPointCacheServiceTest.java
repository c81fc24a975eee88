package com.callazo.green.core.event;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The WEBSERVER runmode's static.eventpointcache item fills the event point cache with the alarm
 * sources of the system's equipment (their display names and event categories), and an alarm
 * source switched on later joins it when its session commits.
 */
public class EventPointCacheServiceTest
{
    private static final String EQUIPMENT = "/trees/geographic/site/ahu1";

    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("eventcachesys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // an event category of the system, with its key
            session.getExpectedNode(RefName.EVENT_CATEGORIES).createNewChild("hvac_alarm").setAttribute(CoreNode.KEY, "1");
            // an equipment without a control program file: the template's clone, given a phantom
            // definition (the system finds its equipment instances through their definitions)
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment").clone(session.getExpectedNode("/trees/geographic/site"), "ahu1");
            equipment.setDefinition("ahu1");
            addAlarmSource(equipment, "high_temp", "High Temperature", true);
            // The filter starts as a non-alarm source, so it stays out of the cache until the test
            // switches it on.
            addAlarmSource(equipment, "filter", "Dirty Filter", false);
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** A BACnet alarm point of the equipment, in the hvac_alarm category. */
    private static void addAlarmSource(CoreNode equipment, String name, String displayName, boolean isAlarmSource) throws Exception
    {
        CoreNode point = equipment.createChild(NodeType.toNodeType("BACNET-ALARM-MB"), name);
        point.setDisplayName(displayName);
        CoreNode category = point.createChild(NodeType.toNodeType("STRING"), RefName.EQ_EVENT_CATEGORY.toString());
        category.setAttribute(CoreNode.DEFINITION, "/" + RefName.EVENT_CATEGORIES);
        // The category's value is the key "1" of hvac_alarm, not its name; the definition points
        // it at the event category list.
        category.setValueString("1");
        point.createChild(NodeType.toNodeType("BOOLEAN"), RefName.EQ_EVENT_IS_ALARM_SRC.toString()).setValueString(Boolean.toString(isAlarmSource));
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        // The cache item is stopped before the system it read from is closed.
        RunmodeItems.runStatic("static.eventpointcache", false);
        ServiceTestSystems.close();
    }

    @Test
    public void alarmSourcesAreCachedAndJoinWhenSwitchedOn() throws Exception
    {
        RunmodeItems.runStatic("static.eventpointcache", true);
        // High Temperature alone: the filter point was flagged false at set-up.
        assertEquals("[High Temperature]", cachedNames().toString());
        assertTrue(EventPointCache.getInstance().getAllEventTypes().contains("hvac_alarm"));

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // the alarm source flag's write handler (EventParameterChangePostWriteHandler) asks for
            // the cache update at the commit
            CoreNode filter = session.getExpectedNode(EQUIPMENT + "/filter");
            filter.getChild(RefName.EQ_EVENT_IS_ALARM_SRC.toString()).setValueString("true");
            EventPointCache.refreshCacheOnCommit(EventPointCache.ALARM_SRC_ADD, filter);
            session.commit();
        }
        finally
        {
            session.close();
        }
        assertEquals("[Dirty Filter, High Temperature]", cachedNames().toString());
    }

    private static List<String> cachedNames() throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            List<String> names = new ArrayList<String>();
            // Points are looked up by the equipment's database id; the session serves only to find
            // that id.
            List points = EventPointCache.getInstance().getPointData(session.getExpectedNode(EQUIPMENT).getDbidObject());
            for (Iterator it = points.iterator(); it.hasNext(); )
                names.add(((EventPointCache.PointData) it.next()).displayName);
            // The cache's own order is not checked; sorted, the two names come out alphabetical.
            Collections.sort(names);
            return names;
        }
        finally
        {
            session.close();
        }
    }
}
