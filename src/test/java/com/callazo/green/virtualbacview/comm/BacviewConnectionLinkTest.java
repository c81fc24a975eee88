package com.callazo.green.virtualbacview.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.command.action.CharacterAction;
import com.callazo.green.virtualbacview.comm.command.action.MoveCursorAction;
import com.callazo.green.virtualbacview.comm.command.action.TurnOutputOnAction;

import gnu.io.CommPortIdentifier;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.bacview.ControllerStandIn;

/**
 * The Virtual BACview's serial link end to end: RXTX on one side of a socat pty pair, the
 * controller stand-in on the other. Needs socat.
 */
public class BacviewConnectionLinkTest
{
    private Process socat;
    private ControllerStandIn standIn;
    private BacviewConnection connection;
    private final BlockingQueue<BacviewConnectionEvent> connectionEvents = new LinkedBlockingQueue<BacviewConnectionEvent>();
    private final BlockingQueue<Action> actions = new LinkedBlockingQueue<Action>();
    private String appPort;

    @Before
    public void startPtyPair() throws Exception
    {
        File dir = Files.createTempDirectory("vbv-link").toFile();
        File app = new File(dir, "app"), ctl = new File(dir, "ctl");
        // socat links two ptys as app and ctl. Raw mode with echo off passes bytes unchanged and
        // sends nothing back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + ctl).redirectErrorStream(true).start();
        // Waits up to 50 × 100 ms for both links to appear.
        for (int i = 0; i < 50 && !(app.exists() && ctl.exists()); i++) Thread.sleep(100);
        assertTrue("socat made no pty pair", app.exists() && ctl.exists());
        // The resolved device path; the same string goes to the RXTX setting and to
        // getPortIdentifier, so they agree.
        appPort = app.getCanonicalPath();
        // RXTX lists only the ports named here; it reads the setting once, when it is first used
        System.setProperty("gnu.io.rxtx.SerialPorts", appPort);
        standIn = new ControllerStandIn(ctl.getPath(), BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS);
    }

    @After
    public void stop()
    {
        // socat goes last, since it holds both ptys the other two use.
        if (connection != null) connection.close();
        if (standIn != null) standIn.close();
        if (socat != null) socat.destroy();
    }

    @Test
    public void controllerWritesTheDisplayAndReceivesKeys() throws Exception
    {
        connection = new BacviewConnection(new BacviewConnection.BacviewEventListener()
        {
            public void bacviewEvent(BacviewEvent bacviewEvent)
            {
                actions.addAll(bacviewEvent.getCommandList());
            }

            public void bacviewConnectionEvent(BacviewConnectionEvent bacviewConnectionEvent)
            {
                connectionEvents.add(bacviewConnectionEvent);
            }
        });
        standIn.start();
        connection.open(4, 40, CommPortIdentifier.getPortIdentifier(appPort));

        // the controller's polls to 0x60 are found at once; the evaluation then listens 8 s more
        assertEquals(BacviewConnectionEvent.EventType.NetworkFound, connectionEvents.poll(5, TimeUnit.SECONDS).getEventType());
        // 20 s covers the 8 s of further listening with margin.
        BacviewConnectionEvent open = connectionEvents.poll(20, TimeUnit.SECONDS);
        assertNotNull(open);
        assertEquals(BacviewConnectionEvent.EventType.ConnectionOpen, open.getEventType());
        assertEquals(BacviewConnectionEvent.OpenType.StandardRowCount, open.getOpenType());

        // Waits up to 5 s for the BACview's reset request.
        for (int i = 0; i < 50 && !standIn.isResetDone(); i++) Thread.sleep(100);
        assertTrue("the BACview asked for no reset", standIn.isResetDone());

        standIn.writeText(2, 5, "HELLO");
        Action first = actions.poll(3, TimeUnit.SECONDS);
        // row 2 is the first line of LCD 2: 80 + 5
        assertEquals(85, ((MoveCursorAction) first).getCursorIndex());
        StringBuilder text = new StringBuilder();
        // Each of the five characters arrives as its own CharacterAction after the cursor move.
        for (int i = 0; i < 5; i++) text.append(((CharacterAction) actions.poll(3, TimeUnit.SECONDS)).getCharacter());
        assertEquals("HELLO", text.toString());

        standIn.output(1, true);
        // Turning output 1 on arrives as an action with the alarm LED on.
        assertTrue(((TurnOutputOnAction) actions.poll(3, TimeUnit.SECONDS)).alarmLEDOn());

        // Press and release each reach the controller as a separate key message, in order.
        connection.buttonEvent(KeyEvent.VK_ENTER, BacviewButton.BUTTON_EVENT_TYPE.Pressed);
        connection.buttonEvent(KeyEvent.VK_ENTER, BacviewButton.BUTTON_EVENT_TYPE.Released);
        assertEquals("PRESS ENTER", standIn.awaitKey(3000));
        assertEquals("RELEASE ENTER", standIn.awaitKey(3000));
    }
}
