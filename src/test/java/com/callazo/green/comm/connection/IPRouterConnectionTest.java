package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/** A BACnet/IP router connection on 127.0.0.56, with the BACnet server it is given. */
public class IPRouterConnectionTest {
    static final int PORT = 47941;

    @Test(timeout = 30000)
    public void aConnectAfterAFailedOneStartsTheStack() throws Exception {
        IPRouterConnection conn = new IPRouterConnection(new IPConnection.IPConnectionParameters("127.0.0.56", "255.0.0.0", PORT), new BACnetServer());
        DatagramSocket busy = new DatagramSocket(new InetSocketAddress("127.0.0.56", PORT));
        try {
            conn.connect();
            fail("the port is taken");
        } catch (ConnectionException expected) {
        } finally {
            busy.close();
        }
        // the port is free now
        conn.connect();
        try {
            assertEquals(ConnectionBase.State.CONNECTED, conn.getStateObservable().getValue());
            assertNotNull("the protocol stack of a connected connection", conn.getProtocol());
            assertTrue(conn.getProtocol().isRunning());
        } finally {
            conn.disconnect();
        }
    }

    @Test(timeout = 30000)
    public void aConnectAfterADisconnectStartsTheStackAgain() throws Exception {
        IPRouterConnection conn = new IPRouterConnection(new IPConnection.IPConnectionParameters("127.0.0.56", "255.0.0.0", PORT), new BACnetServer());
        conn.connect();
        conn.disconnect();
        conn.connect();
        try {
            assertNotNull("the protocol stack of a connected connection", conn.getProtocol());
            assertTrue(conn.getProtocol().isRunning());
        } finally {
            conn.disconnect();
        }
    }
}
