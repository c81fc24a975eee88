package com.callazo.green.comm.connection;

import com.callazo.green.comm.SerialPtyPair;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.rnet.RnetHostStandIn;

import static org.junit.Assert.*;

/**
 * BACnet over the local R-net port, as RnetConnection joins it (BACnetDataLinkRnet under a
 * BACnetProtocol and its client service), on one end of a socat pty pair, with the stand-in Rnet
 * host (stubs/standin/rnet) on the other. Needs socat.
 */
public class RnetConnectionOverPtyTest {
    SerialPtyPair pty;
    RnetHostStandIn host;
    RnetConnection connection;

    @Before
    public void start() throws Exception {
        pty = new SerialPtyPair("rnet");
        // The first argument is the network that getRnetHost must report, checked below as 1.
        host = new RnetHostStandIn(1, 5, 481641, "RnetHost481641");
        host.serve(pty.device);
        connection = new RnetConnection(new RnetConnection.RnetConnectionParameters(pty.app));
    }

    @After
    public void stop() {
        connection.disconnect();
        host.close();
        pty.close();
    }

    @Test(timeout = 120000)
    public void theHostIsIdentifiedAndItsDeviceObjectRead() throws Exception {
        connection.connect();
        assertEquals(host.getDeviceId(), connection.getRnetHost().getDeviceId());
        assertEquals(1, connection.getRnetHost().getNetwork());

        int dev = host.getDeviceId();
        ASNBuffer name = (ASNBuffer) connection.getHelper().readProperty(dev, dev, 77, -1);
        assertEquals("RnetHost481641", name.decodeCharacterString(-1));
        try {
            // The host has no property 1234, so the read must end in a BACnetErrorException rather
            // than a value.
            connection.getHelper().readProperty(dev, dev, 1234, -1);
            fail("the host has no property 1234");
        } catch (BACnetErrorException e) {
            // The host logs the device id in hex. For example, device 481641 appears as "READ
            // 75969 property 1234".
            assertTrue(host.getLog().contains("READ " + Integer.toHexString(dev) + " property 1234"));
        }
    }
}
