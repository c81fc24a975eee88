package com.callazo.green.core.repactions;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The popup action (service.popupra) shows the alarm's text in the signed-in sessions of the
 * operators on its "to" list, here two operator shell sessions of which one is on the list. The
 * action's item is refused without a licence and the action is started behind that gate.
 */
public class PopupRAServiceTest
{
    /**
     * Static, so the sessions made in startServices write here and the test reads the same
     * buffers.
     */
    private static final StringWriter hankScreen = new StringWriter();
    private static final StringWriter ivyScreen = new StringWriter();
    private static TelnetUserSession hank;
    private static TelnetUserSession ivy;

    @BeforeClass
    public static void startServices() throws Exception
    {
        ServiceTestSystems.open("popupsys");
        // The event manager is started first. Actions run only through it, and raiseAndForceNormal
        // relies on it.
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // A null from startService is the licence refusal. startBehindGate then starts the service
        // regardless.
        assertNull("started without a licence", RunmodeItems.startService("service.popupra"));
        RunmodeItems.startBehindGate("service.popupra");
        Operator hankOperator = ServiceTestSystems.addOperator("hank");
        Operator ivyOperator = ServiceTestSystems.addOperator("ivy");
        String notification = RANotifications.add("/trees/geographic", "PopupRA", "$to_state$: $short_text$",
                                                   Collections.<String, String>emptyMap());
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The "to" list gets one entry, linking to hank's operator node. Ivy is left off,
            // which gives the ivy assertion its meaning.
            CoreNode to = session.getExpectedNode(notification + "/parameters").createChild(NodeType.toNodeType("NODE"), "to");
            to.createChild(NodeType.toNodeType("NODE"), "entry1").createChild(NodeType.toNodeType("LINK"), "user_group")
              .setAttribute(CoreNode.TARGET, Operator.DBPATH_OPERATORLIST + "/hank");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // Text-mode writers on StringWriters, so whatever each session is shown can be read back
        // as plain text.
        hank = new TelnetUserSession(hankOperator, "127.0.0.1", new CoreWriter(hankScreen, "hank", CoreWriter.Type.TEXT));
        ivy = new TelnetUserSession(ivyOperator, "127.0.0.1", new CoreWriter(ivyScreen, "ivy", CoreWriter.Type.TEXT));
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        // Null checks, since startServices can fail before the sessions exist.
        if (hank != null)
            hank.close();
        if (ivy != null)
            ivy.close();
        RunmodeItems.stopService("service.popupra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void alarmPopsUpInTheListedOperatorsSessionOnly() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Server room 1 too warm", "jack");
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());
        // "1 session(s)" counts only hank's session, although both sessions are signed in.
        assertEquals("Popup alarm action shown in 1 session(s).", action.getStatusText());
        // The report text "$to_state$: $short_text$" is filled from the return-to-normal record.
        // The session then prefixes "NOTICE:" and two spaces.
        assertTrue(hankScreen.toString(), hankScreen.toString().contains("NOTICE:  NORMAL: Alarm was forced to NORMAL by operator jack"));
        assertFalse(ivyScreen.toString(), ivyScreen.toString().contains("NOTICE"));
    }
}
