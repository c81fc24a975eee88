package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * A BACnet/IP connection of a new HSQLDB system, as the connections page and the network tree
 * define it (a top-level BACnet/IP network clones its default connection from
 * /defs/core/connectionclones/bacnetip), started as the FIELDCOMM startup starts it, against 010's
 * simulated device on 127.0.0.71. The connection itself binds to 127.0.0.1, the one loopback
 * address the host's interface lists (ConnectionUtility.validateIPAddress).
 */
public class BACnetIPConnectionSystemTest
{
    static final int NETWORK = 1;
    static final int PORT = 47971;
    static final int SIM_INSTANCE = 2701;

    static BACnetProtocol simulator;
    static String connName;
    static BACnetIPConnection direct;

    @BeforeClass
    public static void startSystemAndDevice() throws Exception
    {
        File deviceDir = Files.createTempDirectory("bacconndev").toFile();
        Properties props = new Properties();
        props.setProperty("Model_Name", "ConnSim");
        props.setProperty("Vendor_Name", "Test");
        props.setProperty("AV.instances", "1");
        simulator = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetTestDeviceSpec device = new BACnetTestDeviceSpec(SIM_INSTANCE, "Sim2701", 24, new AddressBindingTable(NETWORK, null));
        simulator.start(device, "simConn", new BACnetDataLinkIP(PORT, new BACnetAddress(0, new byte[]{127, 0, 0, 71}, new byte[]{(byte) 255, 0, 0, 0})),
                "simServer", SIM_INSTANCE, NETWORK, false);
        device.setupTestDevice(simulator.getServer(), deviceDir, props);

        ServiceTestSystems.open("connsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode system = session.getExpectedNode("/trees/config/system");
            // the devices are bound from their nodes' MAC addresses (a new system binds dynamically)
            system.getChild("use_static_bindings").setValueString("true");
            CoreNode site = session.getExpectedNode("/trees/network").createChild(NodeType.toNodeType("SITE"), "site1");
            // a site's group cache device association, set to none
            site.createChild(NodeType.toNodeType("LINK"), "~group-cache-device").setValueString("!none");
            CoreNode net = site.createChild(NodeType.toNodeType("BACNET-SUBNETWORK"), "ipnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(NETWORK));
            net.createChild(NodeType.toNodeType("LINK"), "~connection");
            ((CoreNetwork) net).initDefaultConnection();
            CoreNode dev = net.createChild(NodeType.toNodeType("BACNET-DEVICE"), "sim");
            dev.setAttribute(CoreNode.DEFINITION, "/defs/core");
            dev.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(SIM_INSTANCE));
            dev.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.71:" + PORT);

            CoreNode conn = ConnectionManager.getConnectionNode(net);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("port").setValueString(Integer.toString(PORT));
            connName = conn.getReferenceName();
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        if (direct != null) direct.stop(0);
        if (ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", false);
        if (simulator != null) simulator.stop();
        ServiceTestSystems.close();
    }

    @Test
    public void connectionStartsFromTheSystemAndReadsTheDevice() throws Exception
    {
        // The FIELDCOMM subsystem's static.connections item (ConnectionManager.initialize): every
        // connection of /trees/config/connections is made and started.
        RunmodeItems.runStatic("static.connections", true);
        Connection conn = ConnectionManager.getConnection(connName);
        assertTrue(conn instanceof BACnetIPConnection);
        // The BACnet protocol is licensed: Core.registerAndStartService asks the server service,
        // whose isServiceStartable is CJProduct.doesBACnetProtocol(); unlicensed, the start is refused.
        assertEquals(Connection.STOPPED, conn.getState());
        try
        {
            conn.start(false);
            fail("an unlicensed BACnet connection started");
        }
        catch (ConnectionInitializationException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("does not support"));
        }

        // Behind the licence check: the same connection, its services started directly.
        CoreDataSession session = CoreDataSession.open();
        try
        {
            direct = new BACnetIPConnection(session.getExpectedNode("/trees/config/connections/" + connName))
            {
                protected void startService(String ext, CJService service)
                {
                    Core.registerService(connNodePath + " " + ext, service);
                    Core.startService(getName() + " " + ext, connNodePath + " " + ext, service);
                }
            };
        }
        finally
        {
            session.close();
        }
        direct.start(false);
        assertEquals(Connection.CONNECTED, direct.getState());
        assertEquals(NETWORK, direct.getNetworkNumber());

        // The device's static binding came from its node; the read goes through the client service.
        BACnetClientService client = (BACnetClientService) direct.getClientService();
        assertNotNull("the device node's MAC address binds it", client.getAddressBinding(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, SIM_INSTANCE)));
        BACnetPropertyContainer container = new BACnetPropertyContainer("DEV:" + SIM_INSTANCE, "DEV:" + SIM_INSTANCE, BACnet.OBJECT_NAME, -1, -1);
        client.doSyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null),
                new CJNamedIntValue("timeout", 10000));
        assertEquals("Sim2701", ((ASNBuffer) container.getBuffer()).decodeCharacterString(-1));
    }
}
