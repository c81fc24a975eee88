package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkIP;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.cmnet.CMnetGatewayStandIn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * CMnetProtocol over CMnet/IP on loopback, with the client service the connections start, running
 * its containers (query, alarms, trend events, module trend, time) against the stand-in gateway in
 * stubs/ (standin.cmnet). CMnet/IP answers always come from port 47806, so both ends use that port,
 * each on its own loopback address (127.0.0.31 and 127.0.0.32).
 */
public class CMnetGatewayUdpLoopbackTest {
    static final String SERVICE = "CMnet Loopback Client";
    CMnetGatewayStandIn gateway;
    CMnetProtocol protocol;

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
        gateway = new CMnetGatewayStandIn(InetAddress.getByName("127.0.0.32"), 5).knowGateway(9, false);
        // Two alarms and one trend event are queued before start. The test expects the alarms back
        // in the order raised.
        gateway.raiseAlarm(8, 15, '2', 0x4000).raiseAlarm(7, 1, '6', 0x0410).raiseTrendEvent(3, 2, 0x0001);
        // Module 4 logs the 12 samples 20 to 31. The trend read expects all of them, first 20 and
        // last 31.
        gateway.module(4, "trending module").logSamples(2, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31);
        gateway.start();

        protocol = new CMnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2),
                new CJNamedIntValue("nack", 2000));
        CMnetAddress me = new CMnetAddress("", mac("127.0.0.31"), new byte[]{(byte) 255, 0, 0, 0});
        protocol.start("CMnetLoop", new CMnetDataLinkIP(CMnetGatewayStandIn.PORT, me), (String) null, 1);
        protocol.getDevice().addBinding(1, 5, "", mac("127.0.0.32"));
        // The service is looked up and stopped by SERVICE, so all three uses must share that name.
        ServiceManager.start(new CMnetClientServiceFactory(SERVICE, 1, protocol, true));
    }

    @After
    public void stop() {
        ServiceManager.stop(SERVICE);
        protocol.stop();
        gateway.close();
    }

    @Test
    public void containersRunAgainstTheGateway() throws Exception {
        Service service = ServiceManager.lookup(SERVICE);
        TuningParameter wait = new TuningParameter("wait", 10000);

        CMnetQueryContainer query = new CMnetQueryContainer(1, 5, true, 20);
        assertEquals(Arrays.asList(5, 9), query.parse(query.execute(service, wait)));

        CMnetAlarmContainer alarms = new CMnetAlarmContainer(1, 5, 20);
        CMnetBuffer buffer = alarms.execute(service, wait);
        List<CMnetEventContainer.EventData> events = new ArrayList<CMnetEventContainer.EventData>();
        while (buffer.hasMore()) events.add(alarms.parse(buffer));
        assertEquals(2, events.size());
        assertEquals(8, events.get(0).getModuleNumber());
        assertEquals(15, events.get(0).getFbNumber());
        assertEquals(0x4000, events.get(0).getAlarmBits());
        assertEquals(0x0410, events.get(1).getAlarmBits());
        assertTrue("the alarms are cleared after they are read", gateway.getLog().contains("REQUEST {5B88}"));

        CMnetTrendEventContainer trendEvents = new CMnetTrendEventContainer(1, 5);
        CMnetEventContainer.EventData trendEvent = trendEvents.parse(trendEvents.execute(service, wait));
        assertEquals(3, trendEvent.getModuleNumber());
        assertEquals('T', trendEvent.getColor());

        CMnetTrendContainer trend = new CMnetTrendContainer(1, 5, 4, 14, -1, 2, 0f, 1f);
        ITrendData data = trend.parse(trend.execute(service, wait));
        assertEquals(300, data.getIntervalInSeconds());
        assertEquals(12, data.getSamples().length);
        assertEquals(20f, (Float) data.getSamples()[0], 0f);
        assertEquals(31f, (Float) data.getSamples()[11], 0f);

        new CMnetTimeContainer(1, 5, TimeZone.getDefault(), true).execute(service, wait);
        // The time reaches the gateway after execute returns, so the test polls for up to 50 × 100
        // ms = 5 s.
        for (int i = 0; i < 50 && gateway.getTimeSet() == null; i++) Thread.sleep(100);
        int[] time = gateway.getTimeSet();
        assertNotNull("the time reaches the modules", time);
        Date set = CMnetUtility.createDate(time[0], time[1], time[2]);
        // Allows two minutes either way between the time the gateway received and now.
        assertTrue(set + " is now", Math.abs(set.getTime() - System.currentTimeMillis()) < 120000);
    }

    @Test
    public void aGatewayThatIsNotThereLeavesNoAnswer() throws Exception {
        protocol.getDevice().addBinding(1, 6, "", mac("127.0.0.33"));
        CMnetQueryContainer query = new CMnetQueryContainer(1, 6, true, 20);
        try {
            query.execute(ServiceManager.lookup(SERVICE), new TuningParameter("wait", 10000));
            fail("nobody answers for gateway 6");
        } catch (com.callazo.green.comm.CommException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(1,6"));
        }
    }
}
