package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.SerialPtyPair;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.SerialPortManager;
import gnu.io.SerialPort;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.ptp.PtpPeerStandIn;

import static org.junit.Assert.*;

/**
 * BACnet over a point-to-point serial link, as the serial connection joins it (BACnetDataLinkPTP
 * under a BACnetProtocol), on one end of a socat pty pair, with the stand-in PTP peer
 * (stubs/standin/ptp) on the other: the link connects with the password, then the peer's device
 * object is read through it. Needs socat.
 */
public class BACnetDataLinkPTPOverPtyTest {
    static final int NETWORK = 7;
    SerialPtyPair pty;
    PtpPeerStandIn peer;
    SerialPort port;
    BACnetProtocol protocol;

    @Before
    public void start() throws Exception {
        pty = new SerialPtyPair("ptp");
        peer = new PtpPeerStandIn("secret", 2002, "PtpPeer2002");
        peer.serve(pty.device);
        // The port is opened here so stop() can close it even when startStack failed.
        port = SerialPortManager.initializeSerialPort(pty.app, 9600, 8, 1, 0);
    }

    @After
    public void stop() {
        // The stack stops before its serial port is closed.
        if (protocol != null) protocol.stop();
        port.close();
        peer.close();
        pty.close();
    }

    void startStack(String password) throws Exception {
        // The link's own address: network 7, MAC 1, the same network given to the table and to
        // start().
        BACnetDataLinkPTP link = new BACnetDataLinkPTP(port, new BACnetAddress(NETWORK, new byte[]{1}), password);
        protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 2));
        BACnetDeviceSpec me = new BACnetDeviceSpec(1001, "Client1001", 24, new AddressBindingTable(NETWORK, null));
        protocol.start(me, "ptpConn", link, "ptpServer", 1001, NETWORK, false);
        // The PTP link carries no BACnet data until this connection request succeeds.
        protocol.getNetLayer().sendEstablishConnectionToMe();
        // Up to 50 × 100 ms = 5 s. It stops early on connect or on the peer's wrong-password log
        // line.
        for (int i = 0; i < 50 && !peer.isConnected() && !peer.getLog().toString().contains("WRONG"); i++) Thread.sleep(100);
    }

    @Test(timeout = 120000)
    public void theLinkConnectsAndThePeersDeviceIsRead() throws Exception {
        startStack("secret");
        assertTrue(peer.getLog().toString(), peer.isConnected());
        int dev = peer.getDeviceId();
        // 77 is the BACnet object-name property.
        ASNBuffer name = (ASNBuffer) new BACnetClientHelper(protocol).readProperty(dev, dev, 77, -1);
        assertEquals("PtpPeer2002", name.decodeCharacterString(-1));
    }

    @Test(timeout = 120000)
    public void aWrongPasswordDoesNotConnect() throws Exception {
        startStack("guess");
        assertFalse(peer.isConnected());
        assertTrue(peer.getLog().toString(), peer.getLog().contains("WRONG PASSWORD guess"));
    }
}
