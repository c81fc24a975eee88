package com.callazo.green.core.repactions;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.handler.UpdateHSOperatorSettingsOnCommitHandler;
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
 * gate, the product's propserv reporting action); the test starts it behind the gate. A password
 * an operator changes on the child goes up to the parent as the child's commit sends it (the
 * operators page's synchronize stays behind the product's hierarchical-servers feature), and the
 * parent hands the operator on to its children.
 */
public class PropServRAHierarchyTest
{
    private static HSServers.Peer parent;

    @BeforeClass
    public static void startChildAndParent() throws Exception
    {
        File keystore = HSServers.keystore();
        // The parent runs in a JVM of its own. ask sends it one command line and returns its reply
        // as a string.
        parent = new HSServers.Peer("psparent", "parent", keystore);
        // The parent's event manager must be running before the child sends any alarm up.
        assertEquals("OK", parent.ask("eventmanager"));
        // Order matters. The child system opens, then serves with the same keystore as the parent.
        // Only after that is it given the parent's address, and only then does the parent register
        // it as link "south".
        HSServers.openSystem("pschild", "child");
        String child = HSServers.serve(keystore);
        HSServers.setParent(parent.address);
        assertEquals("OK", parent.ask("child south " + child));

        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // The licence gate: refused here, then started behind the gate.
        assertNull("started without a licence", RunmodeItems.startService("service.propservra"));
        RunmodeItems.startBehindGate("service.propservra");
        // Report text for the propagated alarm. The parent's log entry begins with "South: ".
        RANotifications.add("/trees/geographic", "PropServRA", "South: $short_text$", Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stopChildAndParent() throws Exception
    {
        RunmodeItems.stopService("service.propservra");
        RunmodeItems.stopService("service.eventmanager");
        // Null check, since startChildAndParent can fail before the parent exists.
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
        // Polls up to 100 × 100 ms, about 10 s. The parent answers "" until it has logged an
        // alarm.
        for (int i = 0; i < 100 && alarms.isEmpty(); i++)
        {
            alarms = parent.ask("alarms");
            Thread.sleep(100);
        }
        assertTrue(alarms, alarms.startsWith("South: Alarm was forced to NORMAL by operator carl"));
        // The entry names the child's link path and ends with "|".
        assertTrue(alarms, alarms.endsWith(" at /trees/geographic/south|"));
    }

    @Test
    public void passwordChangedOnTheChildReachesTheParent() throws Exception
    {
        // The operator has to exist on both servers, with the same address, before a change can go
        // up.
        assertEquals("OK", parent.ask("addoperator kate kate@example.invalid"));
        HSServers.addOperator("kate", "kate@example.invalid", false);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST + "/kate");
            // The password is stored encrypted, so the test compares stored values rather than the
            // plain text.
            operator.getChild("password").setValueString(CJIO.encrypt("Rowan-88", true));
            // Here the first flag is set. The preference test sets the second flag instead.
            session.addNewOnCommitTask(new UpdateHSOperatorSettingsOnCommitHandler(operator, true, false));
            session.commit();
        }
        finally
        {
            session.close();
        }

        // The value the child stored after commit is what the parent must end up holding.
        String password = HSServers.operatorValue("kate", "password");
        String onParent = "";
        for (int i = 0; i < 100 && !onParent.equals(password); i++)
        {
            onParent = parent.ask("operator kate password");
            Thread.sleep(100);
        }
        assertEquals(password, onParent);
    }

    @Test
    public void preferenceChangedOnTheChildReachesTheParent() throws Exception
    {
        assertEquals("OK", parent.ask("addoperator lars lars@example.invalid"));
        // The parent starts with the old preference, so the poll can only pass once the new value
        // arrives.
        assertEquals("OK", parent.ask("preference lars start_page /trees/geographic"));
        HSServers.addOperator("lars", "lars@example.invalid", false);
        HSServers.addPreference("lars", "start_page", "/trees/geographic");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST + "/lars");
            operator.getChild("preferences").getChild("start_page").setValueString("/trees/geographic/area");
            session.addNewOnCommitTask(new UpdateHSOperatorSettingsOnCommitHandler(operator, false, true));
            session.commit();
        }
        finally
        {
            session.close();
        }

        String onParent = "";
        for (int i = 0; i < 100 && !onParent.equals("/trees/geographic/area"); i++)
        {
            onParent = parent.ask("operator lars preferences/start_page");
            Thread.sleep(100);
        }
        assertEquals("/trees/geographic/area", onParent);
    }
}
