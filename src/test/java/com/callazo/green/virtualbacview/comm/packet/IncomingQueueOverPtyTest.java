package com.callazo.green.virtualbacview.comm.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;
import com.callazo.green.virtualbacview.comm.BacviewRnetDataLink;
import com.callazo.green.virtualbacview.comm.OutputStatus;
import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.command.action.CharacterAction;

import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.bacview.ControllerStandIn;

/**
 * The BACview side's answers to the controller, on a socat pty pair: the reset it asks for first,
 * the identification, and the output status. Needs socat.
 */
public class IncomingQueueOverPtyTest
{
    private Process socat;
    private ControllerStandIn controller;
    private BacviewRnetDataLink dataLink;
    private IncomingQueue incomingQueue;
    private String appPort;
    private String ctlPort;

    @Before
    public void startPtyPair() throws Exception
    {
        File dir = Files.createTempDirectory("vbv-queue").toFile();
        File app = new File(dir, "app"), ctl = new File(dir, "ctl");
        // raw,echo=0 passes bytes through unaltered and sends nothing back to the writer. link=
        // gives both ends fixed paths in the temporary folder.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + ctl).redirectErrorStream(true).start();
        // socat makes the links after it starts. This waits up to 50 × 100 ms = 5 s for both.
        for (int i = 0; i < 50 && !(app.exists() && ctl.exists()); i++) Thread.sleep(100);
        assertTrue("socat made no pty pair", app.exists() && ctl.exists());
        // The symlink is resolved to the pty device itself. The same path is both listed for RXTX
        // and opened below.
        appPort = app.getCanonicalPath();
        ctlPort = ctl.getPath();
        // RXTX only enumerates the ports named in this property, so it must be set before the port
        // is opened.
        System.setProperty("gnu.io.rxtx.SerialPorts", appPort);
        controller = new ControllerStandIn(ctl.getPath(), BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS);
    }

    @After
    public void stop()
    {
        // Shutdown order: the queue first, then the data link and its port, then the controller.
        // socat goes last so the ptys exist while the others close.
        if (incomingQueue != null) incomingQueue.stop();
        if (dataLink != null)
        {
            // The port is fetched before the data link closes and is closed on its own afterwards.
            SerialPort port = dataLink.getSerialPort();
            dataLink.close();
            port.close();
        }
        controller.close();
        socat.destroy();
    }

    private void openQueue(IncomingQueue.Behavior behavior, OutputStatus outputs) throws Exception
    {
        SerialPort port = SerialPortManager.initializeSerialPort("test", appPort, BacviewConnectionConstants.BAUD_RATE,
                BacviewConnectionConstants.DATA_BITS, BacviewConnectionConstants.STOP_BITS, BacviewConnectionConstants.PARITY);
        dataLink = new BacviewRnetDataLink(port);
        incomingQueue = new IncomingQueue(dataLink, outputs, new SilenceListener(), BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS, 4, 40, behavior);
        // The queue is constructed on the data link before init is called.
        dataLink.init();
    }

    private List<String> responses()
    {
        List<String> responses = new ArrayList<String>();
        // "RESPONSE " is 9 characters, so substring(9) keeps only the bytes sent.
        for (String line : controller.getLog()) if (line.startsWith("RESPONSE ")) responses.add(line.substring(9));
        return responses;
    }

    @Test
    public void anActiveBacviewAsksForAResetThenIdentifiesAndReportsItsOutputs() throws Exception
    {
        OutputStatus outputs = new OutputStatus();
        openQueue(IncomingQueue.Behavior.Active, outputs);
        controller.start();
        // Waits up to 5 s for the reset exchange.
        for (int i = 0; i < 50 && !controller.isResetDone(); i++) Thread.sleep(100);
        assertTrue(controller.isResetDone());

        controller.output(2, true);
        // Waits up to 3 s for the horn output to reach the OutputStatus.
        for (int i = 0; i < 30 && !outputs.isHornOn(); i++) Thread.sleep(100);
        assertTrue(outputs.isHornOn());
        // Leaves time for a later poll's status answer to carry the horn bit.
        Thread.sleep(600);

        List<String> responses = responses();
        // first the reset refusal, then (after 'A', which is not answered) the identification
        assertEquals("N00<0D>", responses.get(0));
        assertEquals("AFF102214B6<0D>", responses.get(1));
        // the last poll's status shows the horn (2), check sum over "1002" = 0xC3
        assertEquals("A1002C3<0D>", responses.get(responses.size() - 1));
    }

    @Test
    public void aPassiveBacviewNeverAnswers() throws Exception
    {
        openQueue(IncomingQueue.Behavior.Passive, new OutputStatus());
        controller.start();
        // 1.5 s of the controller's traffic, during which a passive BACview must send nothing.
        Thread.sleep(1500);
        assertTrue(responses().isEmpty());
        assertTrue(!controller.isResetDone());
    }

    @Test
    public void aDisplayRequestOfMoreThan127BytesIsShown() throws Exception
    {
        openQueue(IncomingQueue.Behavior.Passive, new OutputStatus());
        final BlockingQueue<List<Action>> requests = new LinkedBlockingQueue<List<Action>>();
        incomingQueue.addPacketRecievedListener(new IncomingQueue.PacketRecievedListener()
        {
            public void packetRecieved(PACKET_TYPE packetType, List<Action> commands)
            {
                // Null command lists are skipped, so only packets carrying actions are queued.
                if (commands != null) requests.add(commands);
            }
        });

        // '>' "00" 'G', LCD "01", length "84": a cursor move and 64 characters (130 bytes of
        // pairs) and the two check sum characters
        String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-";
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        // The length "84" is 132, more than 127. It counts the move pair (2), 64 character pairs
        // (128) and the check sum (2). The move is command 0x80: '8' and '0' with bit 7 set.
        g.write(new byte[] { '>', '0', '0', 'G', '0', '1', '8', '4', (byte) ('8' | 0x80), (byte) ('0' | 0x80) });
        // Each character becomes two hex digits, for example 'A' gives "41".
        for (char c : text.toCharArray()) g.write(String.format("%02X", (int) c).getBytes(StandardCharsets.US_ASCII));
        int sum = 0;
        for (byte b : g.toByteArray()) sum += b & 0xFF;
        // The check sum leaves out the leading '>' and keeps only the low byte, as 0x11C is sent
        // as "1C".
        g.write(String.format("%02X", (sum - '>') & 0xFF).getBytes(StandardCharsets.US_ASCII));
        g.write('\r');
        FileOutputStream ctl = new FileOutputStream(ctlPort);
        // Written straight into the controller's end of the pty as a request addressed to the
        // primary BACview.
        ctl.write(ControllerStandIn.frame(ControllerStandIn.FRAME_REQUEST, BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS, (byte) 0, g.toByteArray()));
        ctl.close();

        // Waits up to 3 s for the listener to queue the decoded request.
        List<Action> actions = requests.poll(3, TimeUnit.SECONDS);
        assertTrue("the request was dropped", actions != null);
        // One move action plus one character action per character of the text.
        assertEquals(1 + text.length(), actions.size());
        StringBuilder shown = new StringBuilder();
        for (Action action : actions.subList(1, actions.size())) shown.append(((CharacterAction) action).getCharacter());
        assertEquals(text, shown.toString());
    }
}
