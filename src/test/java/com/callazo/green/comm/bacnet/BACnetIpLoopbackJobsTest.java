package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * Two BACnet/IP stacks on 127.0.0.1 (two ports): 010's simulated device on one, a client helper
 * on the other, as the developer tools join them.
 */
public class BACnetIpLoopbackJobsTest {
    static final int NETWORK = 1;
    static final int PORT = 47931;
    static final int SERVER_DEV = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 2001);

    static BACnetProtocol server;
    static BACnetProtocol client;
    static BACnetTestDeviceSpec device;
    static BACnetClientHelper helper;
    static File deviceDir;

    static BACnetAddress loopback(int host) {
        return new BACnetAddress(0, new byte[]{127, 0, 0, (byte) host}, new byte[]{(byte) 255, 0, 0, 0});
    }

    @BeforeClass
    public static void startStacks() throws Exception {
        deviceDir = Files.createTempDirectory("bacnetdev").toFile();
        Files.write(new File(deviceDir, "x_File_3.bin").toPath(), "modstat 1.0\nfile contents".getBytes("8859_1"));
        Properties props = new Properties();
        props.setProperty("Model_Name", "LoopbackSim");
        props.setProperty("Vendor_Name", "Test");
        props.setProperty("AV.instances", "1,2");
        props.setProperty("BV.instances", "1");

        server = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        device = new BACnetTestDeviceSpec(2001, "Sim2001", 24, new AddressBindingTable(NETWORK, null));
        server.start(device, "simConn", new BACnetDataLinkIP(PORT, loopback(11)), "simServer", 2001, NETWORK, false);
        device.setupTestDevice(server.getServer(), deviceDir, props);

        client = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetDeviceSpec clientDevice = new BACnetDeviceSpec(1001, "Client1001", 24, new AddressBindingTable(NETWORK, null));
        client.start(clientDevice, "cliConn", new BACnetDataLinkIP(PORT, loopback(12)), "cliServer", 1001, NETWORK, false);
        helper = new BACnetClientHelper(client);
    }

    @AfterClass
    public static void stopStacks() {
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    static BACnetAddress serverAddress() throws Exception {
        return new BACnetAddress(0, CJCommUtility.parseMacAddressString("127.0.0.11", MediaType.BACNET_IP, PORT));
    }

    @Test
    public void whoIsGetsIAmAndBindsTheDevice() throws Exception {
        helper.sendWhoIs(serverAddress(), SERVER_DEV, SERVER_DEV);
        BACnetAddressBinding b = client.getDevice().getAddressBindingTable().getAddressBinding(SERVER_DEV, 5);
        assertNotNull("I-Am binds the simulated device", b);
        ASNBuffer buf = (ASNBuffer) helper.readProperty(SERVER_DEV, SERVER_DEV, BACnet.OBJECT_NAME, -1);
        assertEquals("Sim2001", buf.decodeCharacterString(-1));
    }
}
