package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The server core's BACnet client and server services over a stack on 127.0.0.22, as its
 * connections start them (BACnetProtocol.start with the server service), against 010's simulated
 * device on 127.0.0.21.
 */
public class BACnetClientServiceLoopbackTest {
    static final int NETWORK = 1;
    /**
     * Both stacks share one port, as BACnet/IP peers do. Only the hosts differ.
     */
    static final int PORT = 47933;
    static final int SIM_DEV = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 2201);

    static BACnetProtocol simulator;
    static BACnetProtocol stack;
    static BACnetClientService client;
    static BACnetServerService server;
    /**
     * offer() drops events once 4 are queued instead of blocking the stack's thread.
     */
    static final BlockingQueue<Buffer> events = new ArrayBlockingQueue<Buffer>(4);

    static BACnetAddress loopback(int host) {
        // Local network 0, host 127.0.0.host, mask 255.0.0.0.
        return new BACnetAddress(0, new byte[]{127, 0, 0, (byte) host}, new byte[]{(byte) 255, 0, 0, 0});
    }

    static byte[] mac(String ip) throws CJException {
        // The MAC is parsed as a BACnet/IP address using PORT.
        return CJCommUtility.parseMacAddressString(ip, MediaType.BACNET_IP, PORT);
    }

    @BeforeClass
    public static void startStacks() throws Exception {
        File deviceDir = Files.createTempDirectory("bacsvcdev").toFile();
        Properties props = new Properties();
        props.setProperty("Model_Name", "ServiceSim");
        props.setProperty("Vendor_Name", "Test");
        // One AV instance on the simulated device, so AV:99 does not exist.
        props.setProperty("AV.instances", "1");

        simulator = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetTestDeviceSpec device = new BACnetTestDeviceSpec(2201, "Sim2201", 24, new AddressBindingTable(NETWORK, null));
        simulator.start(device, "simConn", new BACnetDataLinkIP(PORT, loopback(21)), "simServer", 2201, NETWORK, false);
        // Runs after start because it needs the simulator's server.
        device.setupTestDevice(simulator.getServer(), deviceDir, props);

        server = new BACnetServerService(new IEventConsumer() {
            public void processCMnetEvent(Packet p) {
            }

            public void processBACnetEvent(Buffer buffer) {
                events.offer(buffer);
            }
        }, 10, false);
        server.init("loop Server", null, null);
        server.startupService();

        stack = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2), new TreeMap());
        // The server service handles what this stack receives. It is started before the client is
        // attached.
        stack.start("loop", new BACnetDataLinkIP(PORT, loopback(22)), server, 1201, NETWORK, true, false);

        client = new BACnetClientService(10);
        client.setProtocol(stack);
        client.init("loop Client", null, null);
        client.startupService();
    }

    @AfterClass
    public static void stopStacks() {
        if (client != null) client.shutdownService();
        if (stack != null) stack.stop();
        if (server != null) server.shutdownService();
        if (simulator != null) simulator.stop();
    }

    @Test
    public void readPropertyThroughTheClientService() throws Exception {
        // Each test binds again because test order is not fixed. Network 0 means the local
        // network.
        client.addAddressBinding("DEV:2201", 0, mac("127.0.0.21"));
        assertNotNull(client.getAddressBinding(SIM_DEV));

        BACnetPropertyContainer container = new BACnetPropertyContainer("DEV:2201", "DEV:2201", BACnet.OBJECT_NAME, -1, -1);
        // The 10 s sync timeout exceeds the stack's 1000 ms × 2 retries, so stack-level retries
        // finish first.
        client.doSyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null),
                new CJNamedIntValue("timeout", 10000));
        assertEquals("Sim2201", ((ASNBuffer) container.getBuffer()).decodeCharacterString(-1));
    }

    @Test
    public void unknownObjectComesBackAsAnError() throws Exception {
        client.addAddressBinding("DEV:2201", 0, mac("127.0.0.21"));
        BACnetPropertyContainer container = new BACnetPropertyContainer("DEV:2201", "AV:99", BACnet.PROPID_PRESENT_VALUE, -1, -1);
        try {
            client.doSyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null),
                    new CJNamedIntValue("timeout", 10000));
            fail("AV:99 does not exist on the simulated device");
        } catch (CJException expected) {
        }
    }

    @Test
    public void eventNotificationReachesTheServerService() throws Exception {
        // An unconfirmed event notification from the simulator's stack to the service's stack.
        BACnetPacket p = new BACnetPacket(-1, -1);
        p.setDestinationAddress(new BACnetAddress(0, mac("127.0.0.22")));
        // Unconfirmed service 3 is UnconfirmedEventNotification.
        p.setServiceChoice(3);
        // The parameters run through context tags 0..11. In order: process id 7, initiating
        // device, event object, and a timestamp given as sequence number 42. Then notification
        // class 1, priority 100, event type 5 (out-of-range) and the message text. Last come
        // notify type 0 (alarm), no acknowledgment required, and a change from state 0 (normal) to
        // 3 (high-limit).
        p.encodeUnsigned(0, 7);
        p.encodeObjectId(1, SIM_DEV);
        p.encodeObjectId(2, BACnet.stringToInt("AV:1"));
        p.encodeOpen(3);
        p.encodeUnsigned(1, 42);
        p.encodeClose(3);
        p.encodeUnsigned(4, 1);
        p.encodeUnsigned(5, 100);
        p.encodeEnumerated(6, 5);
        p.encodeCharacterString(7, "high limit", (byte) 0);
        p.encodeEnumerated(8, 0);
        p.encodeBoolean(9, false);
        p.encodeEnumerated(10, 0);
        p.encodeEnumerated(11, 3);
        simulator.getAppLayer().sendUnconfirmed(p);

        // Waits up to 5 s for the consumer to be called.
        ASNBuffer event = (ASNBuffer) events.poll(5, TimeUnit.SECONDS);
        assertNotNull("the server service hands the event to its consumer", event);
        // The consumer receives the service parameters starting at context tag 0.
        assertEquals(7, event.decodeUnsigned(0));
        assertEquals(SIM_DEV, event.decodeObjectId(1));
    }
}
