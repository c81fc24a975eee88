package com.callazo.green.comm.cmnet.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.service.CMnetServerService;
import com.callazo.green.common.CJNamedIntValue;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A CMnet protocol started, as the core's connections start it, with the core's CJService-framework
 * CMnetServerService hands incoming event notifications to that service's event consumer.
 */
public class CMnetProtocolCJServerServiceTest
{
    @Test
    public void eventNotificationReachesTheCoreServerService() throws Exception
    {
        final BlockingQueue<Packet> events = new ArrayBlockingQueue<Packet>(1);
        CMnetServerService server = new CMnetServerService(new IEventConsumer() {
            public void processCMnetEvent(Packet p) { events.add(p); }
            public void processBACnetEvent(Buffer buffer) { }
        }, 5000);
        server.init("TestCMnet Server", new Properties(), null);
        server.startupService();
        CMnetProtocol protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 2000),
            new CJNamedIntValue("retries", 3), new CJNamedIntValue("nack", 2000));
        try
        {
            protocol.start("TestCMnet", new CMnetDataLinkTest(), server, 2);
            assertEquals("TestCMnet Server", protocol.getServerService().getName());
            CMnetPacket packet = new CMnetPacket("<0102030405AB>".getBytes());
            protocol.getAppLayer().processEventNotification(packet);
            Packet received = events.poll(5, TimeUnit.SECONDS);
            assertTrue(received instanceof CMnetPacket);
        }
        finally
        {
            protocol.stop();
            server.shutdownService();
        }
    }

    @Test
    public void aStartAfterAFailedDataLinkInitStartsTheStack() throws Exception
    {
        final boolean[] fail = { true };
        CMnetDataLinkTest dataLink = new CMnetDataLinkTest() {
            public void init() throws CommException
            {
                if (fail[0]) throw new CommException("port in use", CommException.SOCKET_ERROR);
                super.init();
            }
        };
        CMnetProtocol protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 2000),
            new CJNamedIntValue("retries", 3), new CJNamedIntValue("nack", 2000));
        try
        {
            try
            {
                protocol.start("TestCMnet", dataLink, (String)null, 2);
            }
            catch (CommException expected)
            {
            }
            fail[0] = false;
            protocol.start("TestCMnet", dataLink, (String)null, 2);
            assertNotNull("the second start built no stack", protocol.getNetLayer());
        }
        finally
        {
            protocol.stop();
        }
    }
}
