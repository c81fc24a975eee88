package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkIP;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.serviceframework.Service;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.cmnet.CMnetGatewayStandIn;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * The server core's CMnet services as the core's CMnet/IP connection joins them (CMnetServerService
 * under the protocol, CMnetClientService on it, 10 worker threads' worth of the IP semaphore), with
 * the containers run through the client service against the stand-in gateway (stubs/standin/cmnet)
 * on 127.0.0.36; this end is 127.0.0.35, both on the CMnet/IP port 47806.
 */
public class CMnetClientServiceGatewayTest {
    CMnetGatewayStandIn gateway;
    CMnetProtocol protocol;
    CMnetServerService server;
    CMnetClientService client;

    /**
     * A CMnet/IP MAC is the four IPv4 bytes followed by the port, high byte first. For example,
     * 47806 gives 0xBA, 0xBE.
     */
    static byte[] mac(String ip) throws Exception {
        byte[] a = InetAddress.getByName(ip).getAddress();
        return new byte[]{a[0], a[1], a[2], a[3], (byte) (CMnetGatewayStandIn.PORT >> 8), (byte) CMnetGatewayStandIn.PORT};
    }

    @Before
    public void start() throws Exception {
        // Gateway 7 knows gateway 12, and one alarm on module 4, FB 3 with bits 0x8001 is queued
        // before it starts.
        gateway = new CMnetGatewayStandIn(InetAddress.getByName("127.0.0.36"), 7).knowGateway(12, true);
        gateway.raiseAlarm(4, 3, '2', 0x8001);
        gateway.start();

        server = new CMnetServerService(new IEventConsumer() {
            public void processCMnetEvent(Packet p) { }
            public void processBACnetEvent(Buffer buffer) { }
        }, 5000);
        server.init("CoreCMnet Server", new Properties(), null);
        server.startupService();
        protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2),
                new CJNamedIntValue("nack", 2000));
        CMnetAddress me = new CMnetAddress("", mac("127.0.0.35"), new byte[]{(byte) 255, 0, 0, 0});
        protocol.start("CoreCMnet", new CMnetDataLinkIP(CMnetGatewayStandIn.PORT, me), server, 3);
        client = new CMnetClientService(true, 5000, 2);
        client.setProtocol(protocol);
        client.init("CoreCMnet Client", new Properties(), null);
        client.startupService();
        // Binds network 1, gateway 7 to the gateway's address once the client is up. Every
        // container below addresses (1, 7).
        protocol.getDevice().addBinding(1, 7, "", mac("127.0.0.36"));
    }

    @After
    public void stop() {
        // Shuts down in reverse of startup: the client, then the protocol, then the server service
        // beneath it, and the gateway last.
        client.shutdownService();
        protocol.stop();
        server.shutdownService();
        gateway.close();
    }

    @Test(timeout = 60000)
    public void queryAndAlarmsRunThroughTheCoreClientService() throws Exception {
        Service service = CMnetServiceAdapter.asService(client);
        TuningParameter wait = new TuningParameter("wait", 10000);

        CMnetQueryContainer query = new CMnetQueryContainer(1, 7, false, 20);
        assertEquals("gateways holding trend events", Arrays.asList(12), query.parse(query.execute(service, wait)));

        CMnetAlarmContainer alarms = new CMnetAlarmContainer(1, 7, 20);
        CMnetBuffer buffer = alarms.execute(service, wait);
        CMnetEventContainer.EventData alarm = alarms.parse(buffer);
        assertEquals(4, alarm.getModuleNumber());
        assertEquals(3, alarm.getFbNumber());
        assertEquals(0x8001, alarm.getAlarmBits());
        // Exactly one alarm was raised, so no further record may follow the one parsed.
        assertFalse(buffer.hasMore());
    }
}
