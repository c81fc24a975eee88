package com.callazo.green.core.repactions;

import com.callazo.green.core.hierserv.HSServers;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Propagate To Server alarm action of a child hierarchical server (this JVM) sends an alarm up
 * to its parent (a JVM of its own) on loopback, whose PropServRA service logs it at the child's
 * server link. Without a licence the action's runmode item is refused (its isServiceStartable
 * gate, the product's propserv reporting action); the test starts it behind the gate.
 */
public class PropServRAHierarchyTest
{
    private static HSServers.Peer parent;

    @BeforeClass
    public static void startChildAndParent() throws Exception
    {
        File keystore = HSServers.keystore();
        parent = new HSServers.Peer("psparent", "parent", keystore);
        assertEquals("OK", parent.ask("eventmanager"));
        HSServers.openSystem("pschild", "child");
        String child = HSServers.serve(keystore);
        HSServers.setParent(parent.address);
        assertEquals("OK", parent.ask("child south " + child));

        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        assertNull("started without a licence", RunmodeItems.startService("service.propservra"));
        RunmodeItems.startBehindGate("service.propservra");
        RANotifications.add("/trees/geographic", "PropServRA", "South: $short_text$", Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stopChildAndParent() throws Exception
    {
        RunmodeItems.stopService("service.propservra");
        RunmodeItems.stopService("service.eventmanager");
        if (parent != null)
            parent.stop();
        HSServers.stop();
    }

    @Test
    public void childsAlarmIsLoggedAtItsLinkOnTheParent() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Chiller 2 trip", "carl");
        assertEquals(1, actions.size());
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());

        String alarms = "";
        for (int i = 0; i < 100 && alarms.isEmpty(); i++)
        {
            alarms = parent.ask("alarms");
            Thread.sleep(100);
        }
        assertTrue(alarms, alarms.startsWith("South: Alarm was forced to NORMAL by operator carl"));
        assertTrue(alarms, alarms.endsWith(" at /trees/geographic/south|"));
    }
}
