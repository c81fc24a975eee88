package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.ccn.DiscoveryUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import standin.ccn.CcnGatewayStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A new HSQLDB system with the CCN gateway stand-in (stubs/standin/ccn) on GATEWAY_IP:50005: its
 * network tree holds a site with a CCN network cloned from the template a paste and discovery
 * clone (/defs/master/carrier/new_network), whose default CCN/IP connection is cloned from
 * /defs/core/connectionclones/ccnip and pointed at the stand-in; under it the gateway (a router at
 * the stand-in's element 1), its bus 0 network and the stand-in's controller at (0,2), made by
 * DiscoveryUtility as CCN device discovery makes them.
 * <p>
 * Those devices are instantiated from the CCN device definitions of the product's vendor key and
 * get the newest drv_carrier_* driver. A product installation carries both (its product file, its
 * drivers); this system gives them as one would: the vendor key as the product setting (a JVM
 * system property, without the product file), the driver as its import leaves it (its file in the
 * system's drivers folder, its definition in /defs/equipment).
 * <p>
 * The CCN protocol is licensed (CcnClientService.isServiceStartable): {@link #startInConnectionManager()}
 * starts the connection with its services started directly, behind that check.
 */
public final class SimulatedCcnSystem
{
    public static final String GATEWAY_IP = "127.0.0.58";
    public static final String DRIVER = "drv_carrier_standin";

    public static CcnGatewayStandIn gateway;
    public static String networkPath;
    public static String devicePath;
    public static String connName;

    private SimulatedCcnSystem()
    {
    }

    public static void open(String systemName) throws Exception
    {
        gateway = CcnGatewayStandIn.standard(InetAddress.getByName(GATEWAY_IP), 50005);
        gateway.start();
        System.setProperty("product.vendor.key", "carrier");
        ServiceTestSystems.open(systemName);
        installLaunchModes();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            port = probe.getLocalPort();
        }
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        AuditLog audit = AuditLog.beginTransaction(session.getOperator(), null, "CCN test system");
        try
        {
            installDriver(session);
            session.commit();
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("/trees/network"), "site1");
            site.setTimeZone(CJTimeZone.getLocalTimeZoneId(), false);
            site.getChild("~group-cache-device").setValueString("!none");
            CoreNetwork net = (CoreNetwork) session.getExpectedNode("/defs/master/carrier/new_network").clone(site, "ccn");
            // numbered as a paste numbers a network whose number is taken: the first free CCN number, 0, the gateway's bus
            net.setNetworkNumber(CoreNetwork.getNextNetworkNumber(session, net.getNodeType()));
            networkPath = net.getFullPath();
            CoreNode conn = ConnectionManager.getConnectionNode(net);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("port").setValueString(Integer.toString(port));
            conn.getChild("gateway_address").setValueString(GATEWAY_IP);
            connName = conn.getReferenceName();
            CoreHWDevice gatewayNode = DiscoveryUtility.createDevice(true, 1, "Gateway", "100EN-2", net, audit);
            CoreNode bus0 = DiscoveryUtility.findOrCreateDiscoveredNetwork(0, gatewayNode, audit);
            devicePath = DiscoveryUtility.createDevice(false, 2, "AHU2", "64CC-3", bus0, audit).getFullPath();
            session.commit();
        }
        finally
        {
            audit.close();
            session.close();
        }
    }

    /**
     * The CCN driver as its import leaves it: its file, which names it, its control program
     * (/defs/gcps) and its definition (/defs/equipment).
     */
    private static void installDriver(CoreDataSession session) throws Exception
    {
        File drivers = new File(Core.getSystemDirectory(), "drivers");
        drivers.mkdirs();
        Files.write(new File(drivers, DRIVER + ".driver").toPath(), new byte[0]);
        CoreNode gcp = child(session, "gcps").createChild(NodeType.toNodeType("NODE"), DRIVER);
        child(session, "equipment").createChild(NodeType.toNodeType("CCN-DRIVER-DEFINITION"), DRIVER)
                .setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
    }

    /**
     * The shipped launchmodes.xml, from which CCN device discovery spawns the Equipment Builder
     * (its stand-in), in the install folder, the launcher pointed at it by its launchmodes.xml
     * property: the tests' working folder is not the install folder, so the class path, relative
     * to that, is the tests' own.
     */
    private static void installLaunchModes() throws Exception
    {
        String shipped;
        try (InputStream in = SimulatedCcnSystem.class.getResourceAsStream("/launchmodes.xml"))
        {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File file = new File(CJProduct.baseDir, "launchmodes.xml");
        Files.write(file.toPath(), shipped.replace("classpath=\".\"", "classpath=\"" + System.getProperty("java.class.path") + "\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("launchmodes.xml", file.getPath());
    }

    private static CoreNode child(CoreDataSession session, String name) throws Exception
    {
        CoreNode defs = session.getExpectedNode("/defs");
        return defs.hasChild(name) ? defs.getChild(name) : defs.createChild(NodeType.toNodeType("NODE"), name);
    }

    /**
     * The FIELDCOMM subsystem's static.connections item (whose start of the licensed connection is
     * refused), with the connection started behind the licence check in its place: it registers
     * with the stand-in and learns its routing table.
     */
    public static CcnIPConnection startInConnectionManager() throws Exception
    {
        if (!ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", true);
        // the refused connection keeps trying to start its service, under the same name: stopped
        ConnectionManager.getConnection(connName).stop(0);
        return SimulatedBACnetSystem.startInConnectionManager(connName, node -> new CcnIPConnection(node)
        {
            protected void startService(String ext, CJService service)
            {
                SimulatedBACnetSystem.startServiceBehindLicence(this, ext, service);
            }
        });
    }

    /** SimulatedBACnetSystem.close stops the connection it started, the connections item and the system. */
    public static void close() throws Exception
    {
        SimulatedBACnetSystem.close();
        if (gateway != null) gateway.close();
    }
}
