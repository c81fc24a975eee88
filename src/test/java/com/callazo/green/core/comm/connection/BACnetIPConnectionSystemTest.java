package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

/**
 * The BACnet/IP connection of a new HSQLDB system (SimulatedBACnetSystem), started as the
 * FIELDCOMM startup starts it, against 010's simulated device on 127.0.0.71.
 */
public class BACnetIPConnectionSystemTest
{
    @BeforeClass
    public static void startSystemAndDevice() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("Model_Name", "ConnSim");
        props.setProperty("Vendor_Name", "Test");
        props.setProperty("AV.instances", "1");
        SimulatedBACnetSystem.open("connsys", 47971, props);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
    }

    @Test
    public void connectionStartsFromTheSystemAndReadsTheDevice() throws Exception
    {
        // The FIELDCOMM subsystem's static.connections item (ConnectionManager.initialize): every
        // connection of /trees/config/connections is made and started.
        RunmodeItems.runStatic("static.connections", true);
        Connection conn = ConnectionManager.getConnection(SimulatedBACnetSystem.connName);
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
        BACnetIPConnection direct = SimulatedBACnetSystem.startBehindLicence();
        assertEquals(Connection.CONNECTED, direct.getState());
        assertEquals(SimulatedBACnetSystem.NETWORK, direct.getNetworkNumber());

        // The device's static binding came from its node; the read goes through the client service.
        BACnetClientService client = (BACnetClientService) direct.getClientService();
        assertNotNull("the device node's MAC address binds it", client.getAddressBinding(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, SimulatedBACnetSystem.SIM_INSTANCE)));
        BACnetPropertyContainer container = new BACnetPropertyContainer("DEV:" + SimulatedBACnetSystem.SIM_INSTANCE, "DEV:" + SimulatedBACnetSystem.SIM_INSTANCE, BACnet.OBJECT_NAME, -1, -1);
        client.doSyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null),
                new CJNamedIntValue("timeout", 10000));
        assertEquals("Sim2701", ((ASNBuffer) container.getBuffer()).decodeCharacterString(-1));
    }

    /** With the overrides on, the connection's own address, which its data link binds, takes the overriding IP address and port. */
    @Test
    public void overridesMakeTheConnectionsOwnAddress() throws Exception
    {
        Properties p = Core.getProperties();
        p.setProperty("BACnetClient.useoverrides", "true");
        p.setProperty("BACnetClient.ipaddress", "127.0.0.72");
        p.setProperty("BACnetClient.port", "47972");
        CoreDataSession session = CoreDataSession.open();
        try
        {
            BACnetIPConnection conn = new BACnetIPConnection(session.getExpectedNode("/trees/config/connections/" + SimulatedBACnetSystem.connName));
            conn.loadConfiguration(session.getExpectedNode("/trees/config/connections/" + SimulatedBACnetSystem.connName));
            assertEquals("local:127.0.0.72:0xbb64 port=47972", conn.getMyAddress().toString(MediaType.BACNET_IP) + " port=" + conn.getPort());
        }
        finally
        {
            session.close();
            p.remove("BACnetClient.useoverrides");
            p.remove("BACnetClient.ipaddress");
            p.remove("BACnetClient.port");
        }
    }

    @Test
    public void externalDialOutThroughTheConnectionLoadsItsSettings() throws Exception
    {
        // an external dial-out (cloned from the template new systems carry) through the BACnet/IP
        // connection, to the network 6 that uses it
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        CoreNode dialOut;
        try
        {
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            dialOut = session.getExpectedNode(ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource()).clone(connections, "dialout");
            dialOut.setAttribute(CoreNode.KEY, dialOut.getFullPath());
            dialOut.getChild("via_connection").setValueString(SimulatedBACnetSystem.connName);
            CoreNode net = session.getExpectedNode("$net/site1").createChild(NodeType.toNodeType("BACNET-NETWORK"), "dialnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, "6");
            net.createChild(NodeType.toNodeType("LINK"), "~connection").setCoreNodeAttribute(CoreNode.TARGET, dialOut);
            session.commit();
        }
        finally
        {
            session.close();
        }
        if (!ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", true);
        // its settings load (the BACnet networks it walks include the network template in /defs),
        // then the start of the connection it goes through meets the licence check
        try
        {
            Connection.createConnection(dialOut).start(false);
            fail("an unlicensed BACnet connection started");
        }
        catch (ConnectionInitializationException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("does not support"));
        }
    }

    @Test
    public void externalDialOutWithItsTimeoutLeftBlankLoadsItsSettings() throws Exception
    {
        // as above, with the establishment timeout left blank on the Connections page: its
        // settings load with the default timeout
        if (!ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", true);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        CoreNode dialOut;
        try
        {
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            dialOut = session.getExpectedNode(ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource()).clone(connections, "blankdialout");
            dialOut.setAttribute(CoreNode.KEY, dialOut.getFullPath());
            dialOut.getChild("via_connection").setValueString(SimulatedBACnetSystem.connName);
            dialOut.getChild("establishment_timeout").setValueString("");
            CoreNode net = session.getExpectedNode("$net/site1").createChild(NodeType.toNodeType("BACNET-NETWORK"), "blankdialnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, "7");
            net.createChild(NodeType.toNodeType("LINK"), "~connection").setCoreNodeAttribute(CoreNode.TARGET, dialOut);
            session.commit();
        }
        finally
        {
            session.close();
        }
        Connection conn = Connection.createConnection(dialOut);
        try
        {
            conn.start(false);
        }
        catch (ConnectionInitializationException licence)
        {
            // the start of the connection it goes through, as above
            assertTrue(licence.getMessage(), licence.getMessage().contains("does not support"));
        }
        assertTrue(conn.getParamDescription(), conn.getParamDescription().contains(" establishmentTimeout=60 "));
    }

    @Test
    public void externalDialOutGivesTheServerServiceOfItsViaConnection() throws Exception
    {
        if (!ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", true);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        String dialOutPath;
        try
        {
            CoreNode connections = session.getExpectedNode("/trees/config/connections");
            CoreNode dialOut = session.getExpectedNode(ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource()).clone(connections, "servicedialout");
            dialOut.setAttribute(CoreNode.KEY, dialOut.getFullPath());
            dialOut.getChild("via_connection").setValueString(SimulatedBACnetSystem.connName);
            CoreNode net = session.getExpectedNode("$net/site1").createChild(NodeType.toNodeType("BACNET-NETWORK"), "servicedialnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, "8");
            net.createChild(NodeType.toNodeType("LINK"), "~connection").setCoreNodeAttribute(CoreNode.TARGET, dialOut);
            dialOutPath = dialOut.getFullPath();
            session.commit();
        }
        finally
        {
            session.close();
        }
        // the via connection with its two services made, as its start makes them
        BACnetIPConnection via = (BACnetIPConnection) ConnectionManager.getConnection(SimulatedBACnetSystem.connName);
        BACnetClientService client = via.clientService;
        BACnetServerService server = via.serverService;
        via.clientService = new BACnetClientService(100);
        via.serverService = new BACnetServerService(via.ec, 100, false);
        session = CoreDataSession.open();
        try
        {
            CoreNode dialOut = session.getExpectedNode(dialOutPath);
            BACnetExternalDialOutConnection conn = new BACnetExternalDialOutConnection(dialOut);
            conn.loadConfiguration(dialOut);
            assertSame(via.getClientService(), conn.getClientService());
            assertSame(via.getServerService(), conn.getServerService());
        }
        finally
        {
            session.close();
            via.clientService = client;
            via.serverService = server;
        }
    }
}
