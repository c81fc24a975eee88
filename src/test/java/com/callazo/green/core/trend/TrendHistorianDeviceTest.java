package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The trend historian, started as the WEBSERVER runmode's service.trendhistorian item, collects
 * the trend log of 010's simulated BACnet device (its trend log object 20:1, read with ReadRange
 * through the device's connection, started behind the licence check) into the trend database,
 * when asked and when the device notifies that a trend log's buffer is ready.
 * A device that does not answer gives the historian's error, and the historian runs on.
 */
public class TrendHistorianDeviceTest
{
    /**
     * This port serves the simulated system, the silent device's address and the notification's
     * destination.
     */
    private static final int PORT = 47975;

    @BeforeClass
    public static void startDeviceAndHistorian() throws Exception
    {
        Properties props = new Properties();
        // The two instances that addTrendLog creates as 20:1 and 20:2.
        props.setProperty("TRN.instances", "1,2");
        SimulatedBACnetSystem.open("trenddevsys", PORT, props);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode device = session.getExpectedNode(SimulatedBACnetSystem.devicePath);
            addTrendLog(device);
            // a second device on the network that nothing answers for
            CoreNode silent = device.getParent().createChild(NodeType.toNodeType("BACNET-DEVICE"), "silent");
            silent.setAttribute(CoreNode.DEFINITION, "/defs/core");
            silent.setAttribute(CoreNode.INSTANCE_NUMBER, "2702");
            silent.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.72:" + PORT);
            addTrendLog(silent);
            // short field timeouts, so the silent device fails fast
            CoreNode tuning = ConnectionManager.getConnectionNode(device.getParent()).getChild("tuningparams");
            // With a 300 ms timeout and 1 retry, the silent device's failure comes in well under a
            // second of waiting.
            tuning.getChild("comm_timeout").setValueString("300");
            tuning.getChild("comm_retries").setValueString("1");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // Started after the commit, so the connection sees both devices and the tuning values.
        SimulatedBACnetSystem.startInConnectionManager();
        assertNotNull(RunmodeItems.startService("service.trendhistorian"));
    }

    /**
     * The device's equipment with its trend log objects 20:1 and 20:2 (node type 230, as
     * TrendAdapter names BACnet trend logs), historical trending on, read through its object and
     * device ("obj;bobj,0,?,?"; the object of "?" is looked up past the equipment's program
     * object).
     */
    public static void addTrendLog(CoreNode device) throws Exception
    {
        CoreNode equipment = device.createChild(NodeType.toNodeType("BEQU"), "ahu1");
        // the device's link to its equipment and the equipment definition's list of its objects,
        // by which the device's objects are found (DeviceAndObjectCache)
        device.createChild(NodeType.toNodeType("LINK"), "ahu1_link").setAttribute(CoreNode.TARGET, equipment.getFullPath());
        // Prefixed with the device's reference name, so each device that addTrendLog is called for
        // gets its own definition name under /defs.
        CoreNode definition = device.getSession().getExpectedNode("/defs").createChild(NodeType.toNodeType("BACNET-EQUIPMENT-DEFINITION"), device.getReferenceName() + "_ahu");
        CoreNode objects = definition.createChild(NodeType.toNodeType("NODE"), "~objnodes");
        equipment.setAttribute(CoreNode.DEFINITION, definition.getFullPath());
        // The program object 16:1 is the one the "?" lookup in the access string skips past.
        equipment.createChild(NodeType.toNodeType("BACNET-PROGRAM"), "program").createChild(NodeType.toNodeType("OBJECT-ID"), "object_identifier").setValueString("16:1");
        for (int instance = 1; instance <= 2; instance++)
        {
            CoreNode trendLog = equipment.createChild(NodeType.toNodeType("BACNET-TREND-LOG"), "trend" + instance);
            trendLog.setAttribute(CoreNode.ACCESS, "obj;bobj,0,?,?");
            trendLog.createChild(NodeType.toNodeType("OBJECT-ID"), "object_identifier").setValueString("20:" + instance);
            trendLog.createChild(NodeType.toNodeType("BOOLEAN"), "log_enable").setValueString("true");
            trendLog.createChild(NodeType.toNodeType("BOOLEAN"), "historical_trending_enable").setValueString("true");
            // The definition's list names each trend log node, obj1 = trend1 and obj2 = trend2.
            objects.createChild(NodeType.toNodeType("STRING"), "obj" + instance).setValueString("trend" + instance);
        }
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        RunmodeItems.stopService("service.trendhistorian");
        SimulatedBACnetSystem.close();
    }

    @Test
    public void theDevicesTrendLogIsCollectedIntoTheTrendDatabase() throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode trendLog = session.getExpectedNode(SimulatedBACnetSystem.devicePath + "/ahu1/trend1");
            TrendHistorianService.storeTrendsNow(trendLog, false);
            // the simulated trend log holds its whole buffer: 2000 samples, one a minute
            MetaDataObject metadata = TrendHistorianService.getMetaData(trendLog.getPath());
            assertEquals(2000, metadata.getRecordCount());
            long newest = metadata.getNewestSampleTime().getTime();
            // Five minutes is enough for the simulated one-a-minute log to have a sample.
            assertTrue("the newest sample is not from the last minutes", System.currentTimeMillis() - newest < 5 * 60000L);

            // collected again, only what the device logged since comes in
            TrendHistorianService.storeTrendsNow(trendLog, false);
            // A second read may add at most the one sample the device logs in the minute between
            // reads.
            assertTrue(TrendHistorianService.getMetaData(trendLog.getPath()).getRecordCount() <= 2001);
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void aBufferReadyNotificationHasTheTrendLogCollected() throws Exception
    {
        // the device's trend log 20:2 notifies the server's connection (127.0.0.1) that its buffer
        // is ready: an unconfirmed event notification of event type buffer-ready
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(new BACnetAddress(0, new byte[]{127, 0, 0, 1, (byte) (PORT >> 8), (byte) PORT}));
        // Unconfirmed service choice 3 is the unconfirmed event notification.
        p.setServiceChoice(3);
        // Context tags 0 to 2: process identifier 1, the initiating device and the event object
        // 20:2.
        p.encodeUnsigned(0, 1);
        p.encodeObjectId(1, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, SimulatedBACnetSystem.SIM_INSTANCE));
        p.encodeObjectId(2, BACnet.makeObjid(20, 2));
        p.encodeOpen(3);
        p.encodeDateTime(2, new CJTimeStamp(new Date()));
        p.encodeClose(3);
        // Notification class 1 and priority 200.
        p.encodeUnsigned(4, 1);
        p.encodeUnsigned(5, 200);
        p.encodeEnumerated(6, BACnet.BUFFER_READY_NEW);
        // Notify type event, with no acknowledgement required.
        p.encodeEnumerated(8, BACnet.NOTIFY_TYPE_EVENT);
        p.encodeBoolean(9, false);
        // From state and to state 0, normal.
        p.encodeEnumerated(10, 0);
        p.encodeEnumerated(11, 0);
        // Event values, choice 10 (buffer ready): previous notification 0 and current notification
        // 2000.
        p.encodeOpen(12);
        p.encodeOpen(10);
        p.encodeUnsigned(1, 0);
        p.encodeUnsigned(2, 2000);
        p.encodeClose(10);
        p.encodeClose(12);
        SimulatedBACnetSystem.simulator.getAppLayer().sendUnconfirmed(p);

        CoreDataSession session = CoreDataSession.open();
        try
        {
            String path = session.getExpectedNode(SimulatedBACnetSystem.devicePath + "/ahu1/trend2").getPath();
            int count = 0;
            // Polls for up to 10 s, until the historian has stored the 2000 records the
            // notification announced.
            for (int i = 0; i < 100 && count < 2000; i++)
            {
                Thread.sleep(100);
                MetaDataObject metadata = TrendHistorianService.getMetaData(path);
                // No metadata exists until the historian first stores the trend log, so that
                // counts as 0.
                count = metadata == null ? 0 : metadata.getRecordCount();
            }
            assertEquals(2000, count);
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void aDeviceThatDoesNotAnswerGivesTheHistoriansError() throws Exception
    {
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode trendLog = session.getExpectedNode(SimulatedBACnetSystem.devicePath).getParent().evalToNode("silent/ahu1/trend1");
            try
            {
                // a manual save reports the field error (an automatic one only logs it)
                TrendHistorianService.storeTrendsNow(trendLog, true);
                fail("trends were stored from a device that does not answer");
            }
            catch (TrendHistorianServiceException expected)
            {
                assertTrue(expected.getMessage(), expected.getMessage().contains("Could not log field trends"));
            }
            // The failure leaves the service running.
            assertTrue(TrendHistorianService.isRunning());
        }
        finally
        {
            session.close();
        }
    }
}
