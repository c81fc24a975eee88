package com.callazo.green.core.repactions;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The write property action (service.writepropertyra) writes a value with the alarm's field codes
 * to the property its expression names; an expression naming no property fails its action. The
 * action's item is refused without a licence and the action is started behind that gate.
 */
public class WritePropertyRAServiceTest
{
    @BeforeClass
    public static void startServices() throws Exception
    {
        ServiceTestSystems.open("writepropsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The property the first action writes. It must exist before any alarm is raised, or
            // that action would fail the way the second one does.
            session.getExpectedNode("/trees/geographic/site").createChild(NodeType.toNodeType("STRING"), "last_alarm_state");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // The event manager starts before the action service. stopServices stops them in the
        // reverse order.
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // Through registerAndStartService, the item's own licence gate decides, and it refuses
        // here. The next line starts the item anyway.
        assertNull("started without a licence", RunmodeItems.startService("service.writepropertyra"));
        RunmodeItems.startBehindGate("service.writepropertyra");
        // This action's expression carries the "exp:" prefix and names the property created above,
        // so it completes.
        RANotifications.add("/trees/geographic", "WritePropertyRA", "$short_text$", write("exp:/trees/geographic/site/last_alarm_state"));
        // This action's expression names a property that does not exist, so it is expected to
        // fail. Both actions hang on the same alarm text.
        RANotifications.add("/trees/geographic", "WritePropertyRA", "$short_text$", write("/trees/geographic/site/no_such_property"));
    }

    private static Map<String, String> write(String expression)
    {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("expression", expression);
        // The alarm's new state is substituted for $to_state$. After the alarm is forced normal,
        // the property reads "NORMAL".
        parameters.put("value", "$to_state$");
        return parameters;
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.writepropertyra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void valueIsWrittenAndAMissingPropertyFailsItsAction() throws Exception
    {
        // One alarm, raised and forced back to normal, runs both configured actions, hence two
        // records.
        List actions = RANotifications.raiseAndForceNormal("Lab 3 pressure low", "gina");
        assertEquals(2, actions.size());
        for (Object each : actions)
        {
            CoreRARecord action = (CoreRARecord) each;
            // The records are told apart by their configuration text, so the order of the list
            // does not matter.
            if (action.getConfigText().contains("no_such_property"))
            {
                assertEquals(action.getStatusText(), CoreRARecord.RA_FAILED, action.getStatusCode());
                assertTrue(action.getStatusText(), action.getStatusText().contains("Expression node not found"));
            }
            else
                assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());
        }
        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertEquals("NORMAL", session.getExpectedNode("/trees/geographic/site/last_alarm_state").getValueString());
        }
        finally
        {
            session.close();
        }
    }
}
