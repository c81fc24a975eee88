package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.neapi.NetworkEapiOverBacnetIpStandIn;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/**
 * IP setup of a BACnet/IP module over the network, as the IP configuration tool runs it:
 * IpConfigOverIp opens its own IP connection on 127.0.0.41 and carries the network EAPI in
 * private transfers to the stand-in module on 127.0.0.42 (stubs/standin/neapi), which moves to
 * the address it is given after its reset. Both ends use one free port (BACnet/IP peers share it).
 */
public class IpConfigOverIpLoopbackTest {
    NetworkEapiOverBacnetIpStandIn module;
    IpConfig config;
    int port;

    @Before
    public void start() throws Exception {
        DatagramSocket probe = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.42"), 0));
        port = probe.getLocalPort();
        probe.close();
        module = new NetworkEapiOverBacnetIpStandIn("127.0.0.42", port, 0);
        module.start();
    }

    @After
    public void stop() {
        // config stays null if getIpConfig threw, and the module is closed either way.
        if (config != null) config.cleanUpAndShutdown();
        module.close();
    }

    @Test(timeout = 120000)
    public void theModuleTakesANewAddressAndAnswersThere() throws Exception {
        config = IpConfigOverIp.getIpConfig(new IPConnection.IPConnectionParameters("127.0.0.41", "255.0.0.0", port), "127.0.0.42", port);
        assertTrue(config.isConnectionGood());
        config.setIpConfiguration("127.0.0.43", "127.0.0.1", "255.255.0.0", port);
        assertEquals("127.0.0.43:" + port, module.getBoundAddress());
        assertArrayEquals(new String[]{"127.0.0.43", "127.0.0.1", "255.255.0.0", "" + port}, config.getIpConfiguration());
    }
}
