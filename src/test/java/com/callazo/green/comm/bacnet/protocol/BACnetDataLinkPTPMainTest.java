package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.SerialPtyPair;
import org.junit.Test;
import standin.ptp.PtpPeerStandIn;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The PTP link's developer main, in a JVM of its own on the serial port the comm.port setting
 * names (one end of a socat pty pair), against the stand-in PTP peer on the other end: it connects
 * with its password, shows its bindings, disconnects and exits with 100. Needs socat.
 */
public class BACnetDataLinkPTPMainTest {
    @Test(timeout = 120000)
    public void theMainConnectsToThePeerOnTheCommPortAndDisconnects() throws Exception {
        SerialPtyPair pty = new SerialPtyPair("ptpmain");
        // The peer accepts only this password, and the main must connect with the same one.
        PtpPeerStandIn peer = new PtpPeerStandIn("abcd", 2002, "PtpPeer2002");
        try {
            peer.serve(pty.device);
            // RXTX only sees the pty when it is listed in gnu.io.rxtx.SerialPorts. Output is
            // discarded so a full pipe cannot stall the child.
            Process main = new ProcessBuilder("java", "-Dcomm.port=" + pty.app, "-Dgnu.io.rxtx.SerialPorts=" + pty.app,
                    "-cp", System.getProperty("java.class.path"), BACnetDataLinkPTP.class.getName())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A bounded wait makes a hung main fail here, well inside the test timeout.
            assertTrue("the main did not end", main.waitFor(60, TimeUnit.SECONDS));
            // 100 is the main's exit code after it disconnects.
            assertEquals(100, main.exitValue());
            assertTrue(peer.getLog().toString(), peer.getLog().contains("CONNECTED"));
            assertTrue(peer.getLog().toString(), peer.getLog().contains("DISCONNECT"));
        } finally {
            peer.close();
            pty.close();
        }
    }
}
