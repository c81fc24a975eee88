package com.callazo.green.comm.connection;

import com.callazo.green.comm.SerialPtyPair;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import org.junit.After;
import org.junit.Before;
import gnu.io.CommPortIdentifier;
import org.junit.Test;
import standin.mstp.MstpDongleStandIn;

import static org.junit.Assert.*;

/**
 * BACnet MS/TP through the USB dongle, as MSTPDongleConnection joins it (BACnetDataLinkMstpDongle
 * under a BACnetProtocol and its client service), on one end of a socat pty pair, with the
 * stand-in dongle and its controller (stubs/standin/mstp) on the other. Needs socat.
 */
public class MSTPDongleConnectionOverPtyTest {
    SerialPtyPair pty;
    MstpDongleStandIn dongle;
    MSTPDongleConnection connection;

    @Before
    public void start() throws Exception {
        pty = new SerialPtyPair("mstp");
        dongle = new MstpDongleStandIn(5, 481642, "MstpDevice481642");
        dongle.serve(pty.device);
        MSTPDongleConnection.MSTPConnectionParameters pars = new MSTPDongleConnection.MSTPConnectionParameters(pty.app, 58163, (byte) 80);
        pars.setBaudRate(38400);
        connection = new MSTPDongleConnection(pars);
    }

    @After
    public void stop() {
        connection.disconnect();
        dongle.close();
        pty.close();
    }

    @Test(timeout = 120000)
    public void theDongleStartsAndTheControllerOnItsTrunkIsRead() throws Exception {
        connection.connect();
        assertArrayEquals(new int[]{58163, 80}, dongle.getStart());
        int dev = dongle.getDeviceId();
        // The device object has the device's own instance number, so dev is both the device and
        // the object read. Property 77 is the BACnet object name.
        ASNBuffer name = (ASNBuffer) connection.getHelper().readProperty(dev, dev, 77, -1);
        assertEquals("MstpDevice481642", name.decodeCharacterString(-1));
    }

    @Test(timeout = 120000)
    public void aDongleThatDoesNotAnswerTheStartLeavesThePortFreeAndReportsTheFailure() throws Exception {
        dongle.close();
        try {
            connection.connect();
            fail("connect went through without a dongle answering");
        } catch (ConnectionException expected) {
        }
        // A failed connect leaves this state rather than a disconnected one.
        assertEquals(ConnectionBase.State.UNABLE_TO_CONNECT, connection.getStateObservable().getValue());
        // the port was given back, so it opens again
        CommPortIdentifier.getPortIdentifier(pty.app).open("test", 2000).close();
    }
}
