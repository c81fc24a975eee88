package com.callazo.green.core.repactions;

import com.callazo.green.core.hierserv.HSServers;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The Propagate To Server alarm action of a child hierarchical server whose parent refuses the
 * connection (nobody listens at the parent's address on loopback) keeps the alarm for a later try:
 * the action is rescheduled, not failed. The action's runmode item stays behind its licence gate;
 * the test starts it directly.
 */
public class PropServRAParentUnreachableTest
{
    @BeforeClass
    public static void startChild() throws Exception
    {
        int closedPort;
        // Binds a free port and closes it right away, leaving an address where nobody listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        HSServers.keystore();
        HSServers.openSystem("psorphan", "child");
        HSServers.setParent("127.0.0.1:" + closedPort);
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // No refusal check here; the service is started behind its gate directly.
        RunmodeItems.startBehindGate("service.propservra");
        RANotifications.add("/trees/geographic", "PropServRA", "$short_text$", Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stopChild() throws Exception
    {
        RunmodeItems.stopService("service.propservra");
        RunmodeItems.stopService("service.eventmanager");
        HSServers.stop();
    }

    @Test
    public void alarmForAParentThatRefusesTheConnectionIsRescheduled() throws Exception
    {
        // The default predicate waits for a finished status. A rescheduled action stays pending,
        // so this waits for the "rescheduled" status text instead.
        List actions = RANotifications.raiseAndForceNormal("Pump 4 trip", "dora",
                action -> action.getStatusText() != null && action.getStatusText().contains("rescheduled"));
        assertEquals(1, actions.size());
        CoreRARecord action = (CoreRARecord) actions.get(0);
        // Pending rather than failed: the alarm is kept for a later try.
        assertEquals(CoreRARecord.RA_PENDING, action.getStatusCode());
        assertEquals("Propagate to Server alarm action has been rescheduled.", action.getStatusText());
    }
}
