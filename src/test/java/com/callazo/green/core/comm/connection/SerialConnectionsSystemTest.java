package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.DataLinkSerial;
import com.callazo.green.comm.SerialPtyPair;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.proxy.HttpProxyService;
import com.callazo.green.core.comm.proxy.HttpTunnelTest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import gnu.io.SerialPort;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.ptp.PtpPeerStandIn;
import standin.rnet.RnetHostStandIn;

import java.io.File;

import static org.junit.Assert.*;

/**
 * BACnet over the local Rnet port and over a PTP link (bacnetserial) on a new HSQLDB system: each
 * connection cloned from the template new systems carry, on its own socat pty pair with the Rnet
 * host and PTP peer stand-ins at the other end, and the network that uses it. The FIELDCOMM
 * subsystem's static.connections item refuses both (the BACnet protocol is licensed); started
 * behind that check in its place, each reads its device's object name and module status, the PTP
 * port opened with the connection's parity. The HTTP tunnel's client end over Rnet, on a pair of
 * its own, reads its Rnet host's device too. Needs socat.
 */
public class SerialConnectionsSystemTest
{
    private static SerialPtyPair rnetPty, ptpPty, tunnelPty;
    private static RnetHostStandIn host, tunnelHost;
    private static PtpPeerStandIn peer;

    @BeforeClass
    public static void startSystemAndStandIns() throws Exception
    {
        // Each link gets its own pty pair; the tunnel needs one separate from the Rnet
        // connection's.
        rnetPty = new SerialPtyPair("rnetsys");
        ptpPty = new SerialPtyPair("ptpsys");
        tunnelPty = new SerialPtyPair("tunnelrnet");
        // each pair names its own port; the server opens them all
        System.setProperty("gnu.io.rxtx.SerialPorts", rnetPty.app + File.pathSeparator + ptpPty.app + File.pathSeparator + tunnelPty.app);
        host = new RnetHostStandIn(1, 5, 481641, "RnetHost481641");
        host.serve(rnetPty.device);
        // The peer's password "abcd" must match the one set on the bacnetserial connection below.
        peer = new PtpPeerStandIn("abcd", 2002, "PtpPeer2002");
        peer.serve(ptpPty.device);
        tunnelHost = new RnetHostStandIn(1, 5, 481642, "RnetHost481642");
        tunnelHost.serve(tunnelPty.device);

        ServiceTestSystems.open("serialsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("/trees/network"), "site1");
            site.setTimeZone(CJTimeZone.getLocalTimeZoneId(), false);
            site.getChild("~group-cache-device").setValueString("!none");
            // Each connection gets its own network, numbered 1 and 2.
            CoreNode rnet = connection(session, site, ConnectionType.BACNET_RNET, 1);
            rnet.getChild("portname").setValueString(rnetPty.app);
            CoreNode ptp = connection(session, site, ConnectionType.BACNET_SERIAL, 2);
            ptp.getChild("portname").setValueString(ptpPty.app);
            ptp.getChild("password").setValueString("abcd");
            // The test later asserts PARITY_EVEN on the open port from this "even".
            ptp.getChild("parity").setValueString("even");
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * A connection of the type cloned from its template, as a network's default connection is
     * (CoreNetwork.initDefaultConnectionHelper), and a top-level network that uses it.
     */
    private static CoreNode connection(CoreDataSession session, CoreNode site, ConnectionType type, int network) throws Exception
    {
        CoreNode template = session.getExpectedNode(type.getCloneSource());
        CoreNode connections = session.getExpectedNode("/trees/config/connections");
        // The unique names come out as "bacnetrnet" and "bacnetserial", under which the test finds
        // them.
        CoreNode conn = template.clone(connections, connections.makeUniqueRefName(template.getReferenceName()));
        conn.setAttribute(CoreNode.KEY, conn.getFullPath());
        // The network is named after the type, e.g. "bacnetrnetnet".
        CoreNode net = site.createChild(NodeType.toNodeType("BACNET-NETWORK"), type + "net");
        net.setAttribute(CoreNode.MEDIA_TYPE, "arcnet");
        net.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(network));
        net.createChild(NodeType.toNodeType("LINK"), "~connection").setCoreNodeAttribute(CoreNode.TARGET, conn);
        return conn;
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
        if (host != null) host.close();
        if (peer != null) peer.close();
        if (tunnelHost != null) tunnelHost.close();
        if (rnetPty != null) rnetPty.close();
        if (ptpPty != null) ptpPty.close();
        if (tunnelPty != null) tunnelPty.close();
    }

    /**
     * The 180000 timeout covers two serial links that could otherwise hang.
     */
    @Test(timeout = 180000)
    public void rnetAndPtpConnectionsReadTheirDevices() throws Exception
    {
        // static.connections (ConnectionManager.initialize) makes both; the licence check refuses their start
        RunmodeItems.runStatic("static.connections", true);
        assertEquals(Connection.STOPPED, ConnectionManager.getConnection("bacnetrnet").getState());
        assertEquals(Connection.STOPPED, ConnectionManager.getConnection("bacnetserial").getState());

        // startService is overridden so each service starts behind the licence check that refused
        // it above.
        BACnetRnetConnection rnet = SimulatedBACnetSystem.startInConnectionManager("bacnetrnet", node -> new BACnetRnetConnection(node)
        {
            protected void startService(String ext, CJService service)
            {
                SimulatedBACnetSystem.startServiceBehindLicence(this, ext, service);
            }
        });
        assertEquals(Connection.CONNECTED, rnet.getState());
        assertEquals("RnetHost481641", readObjectName(rnet.getClientService(), 481641));
        // the host's own address, as "rnet here" at its device sets it
        RnetUtility.rnetHere(rnet, 1, new byte[]{5}, false);
        // The module status is asked at the address just set: mac 1, arcnet 5.
        String modstat = CommServiceUtility.getModuleStatus(rnet, null, "mac:1,arcnet:5");
        assertTrue(modstat, modstat.contains("Modstat RnetHost481641"));

        BACnetSerialConnection ptp = SimulatedBACnetSystem.startInConnectionManager("bacnetserial", node -> new BACnetSerialConnection(node)
        {
            protected void startService(String ext, CJService service)
            {
                SimulatedBACnetSystem.startServiceBehindLicence(this, ext, service);
            }
        });
        assertEquals(Connection.CONNECTED, ptp.getState());
        // the port is opened with the connection's parity
        DataLinkSerial link = (DataLinkSerial) ((BACnetClientService) ptp.getClientService()).getProtocol().getDataLink();
        assertEquals(SerialPort.PARITY_EVEN, link.getSerialPort().getParity());
        assertEquals("PtpPeer2002", readObjectName(ptp.getClientService(), 2002));
        modstat = CommServiceUtility.getModuleStatus(ptp, null, "mac:2,arcnet:2");
        assertTrue(modstat, modstat.contains("Modstat PtpPeer2002"));
    }

    @Test(timeout = 60000)
    public void theTunnelClientReadsItsRnetHost() throws Exception
    {
        // the client end as the client tool starts it, on the local Rnet port
        CJProperties props = new CJProperties();
        props.setProperty("client.connection", "rnet");
        props.setProperty("client.rnet.clientport", tunnelPty.app);
        props.setProperty("client.proxyport", "0");
        HttpProxyService proxy = new HttpProxyService();
        proxy.startForHttpProxy(false, props);
        // The tunnel's client service reads instance 481642, the host on the tunnel's own pair,
        // not the Rnet connection's host.
        assertEquals("RnetHost481642", readObjectName(HttpTunnelTest.startClientBehindLicence(proxy, "rnet"), 481642));
    }

    private static String readObjectName(CJService client, int instance) throws Exception
    {
        // The device is named by instance, e.g. "DEV:481641".
        String device = "DEV:" + instance;
        BACnetPropertyContainer container = new BACnetPropertyContainer(device, device, BACnet.OBJECT_NAME, -1, -1);
        client.doSyncServiceRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 20, container, null),
                new CJNamedIntValue("timeout", 20000));
        return ((ASNBuffer) container.getBuffer()).decodeCharacterString(-1);
    }
}
