package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.SerialPtyPair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.neapi.NetworkEapiDeviceStandIn;

import static org.junit.Assert.*;

/**
 * The IP setup of a module over RS-232, as the setup tool runs it: SetupManager and
 * IpConfigOverLocalPort on one end of a socat pty pair, the stand-in module's network EAPI
 * (stubs/standin/neapi) on the other. Needs socat.
 */
public class SetupManagerOverPtyTest {
    SerialPtyPair pty;
    NetworkEapiDeviceStandIn module;

    @Before
    public void start() throws Exception {
        pty = new SerialPtyPair("neapi");
        // Starting values that differ from the ones the tests set, so each read-back shows a
        // change.
        module = new NetworkEapiDeviceStandIn("127.0.0.5", "255.0.0.0", "127.0.0.1", 47808);
        module.serve(pty.device);
    }

    @After
    public void stop() {
        module.close();
        pty.close();
    }

    @Test(timeout = 120000)
    public void setupManagerSetsTheAddressResetsAndReadsItBack() throws Exception {
        SetupManager setup = new SetupManager();
        setup.initializeSerialPort(pty.app, 9600, 8, 1, 0);
        try {
            // The "address:port" form sets both IPAD and UDPP in one call.
            setup.initializeLGE("127.0.0.20:47809", "255.255.0.0", "127.0.0.2");
            assertEquals("the address and port take effect after the reset it asked for", 1, module.getResets());
            assertEquals("127.0.0.20", module.get("IPAD"));
            assertEquals("47809", module.get("UDPP"));
            // The trailing space is part of the module's reply, and the comparison is exact.
            assertEquals("IP Address: 127.0.0.20 ", setup.sendGetIPCommand());
            assertEquals("UDP Port: 47809 ", setup.sendGetUDPPortCommand());
            assertTrue(setup.sendModstatCommand().contains("127.0.0.20:47809"));
            try {
                // 300 is outside the 0..255 octet range. The module's error text comes back as the
                // exception message.
                setup.initializeLGE("127.0.0.300", "255.255.0.0", "127.0.0.2");
                fail("the module refuses an address out of range");
            } catch (SetupException e) {
                assertEquals("Set IP Address: Error: Invalid number format or value out of range.", e.getMessage());
            }
        } finally {
            // Closed in finally so the pty end is released even when an assertion fails.
            setup.closeSerialPort();
        }
    }

    @Test(timeout = 120000)
    public void ipConfigOverTheLocalPortSetsAllFourValues() throws Exception {
        IpConfig config = IpConfigOverLocalPort.getIpConfig(pty.app, 9600);
        try {
            assertTrue(config.isConnectionGood());
            config.setIpConfiguration("127.0.0.21", "127.0.0.3", "255.255.255.0", 47810);
            assertArrayEquals(new String[]{"127.0.0.21", "127.0.0.3", "255.255.255.0", "47810"}, config.getIpConfiguration());
            // All four values together cost a single reset.
            assertEquals(1, module.getResets());
        } finally {
            config.cleanUpAndShutdown();
        }
    }
}
