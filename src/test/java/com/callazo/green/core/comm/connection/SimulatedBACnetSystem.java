package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.PollBACnetGateways;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * A new HSQLDB system whose network tree holds a top-level BACnet/IP network (its default
 * connection cloned from /defs/core/connectionclones/bacnetip, as the connections page and the
 * network tree define it) with one BACnet device, 010's simulated device on 127.0.0.71. The
 * connection binds to 127.0.0.1, the one loopback address the host's interface lists
 * (ConnectionUtility.validateIPAddress).
 * <p>
 * The BACnet protocol is licensed: Core.registerAndStartService refuses the connection's
 * services. {@link #startBehindLicence()} starts the same connection with its services started
 * directly, behind that check, as the tests of the jobs that reach devices need it.
 */
public final class SimulatedBACnetSystem
{
    public static final int NETWORK = 1;
    public static final int SIM_INSTANCE = 2701;
    public static final byte[] SIM_IP = {127, 0, 0, 71};

    public static BACnetProtocol simulator;
    public static BACnetTestDeviceSpec device;
    /** The device's folder (its files) and the path of the device node in the network tree. */
    public static File deviceDir;
    public static String devicePath;
    public static String connName;
    public static int port;
    private static final List<Connection> direct = new ArrayList<Connection>();

    private SimulatedBACnetSystem()
    {
    }

    /**
     * Starts the simulated device on the port and opens a new system with the network, the device
     * and the connection.
     *
     * @param deviceProps the simulated device's set-up (BACnetTestDeviceSpec.setupTestDevice)
     */
    public static void open(String systemName, int udpPort, Properties deviceProps) throws Exception
    {
        open(systemName, udpPort, deviceProps, false);
    }

    /**
     * As {@link #open(String, int, Properties)}; with asDiscovered, the device node is made as
     * discovery makes it (Discover.findOrMakeDeviceNode): the shipped discovery clone, with the
     * driver its definition names and the driver's device object.
     */
    public static void open(String systemName, int udpPort, Properties deviceProps, boolean asDiscovered) throws Exception
    {
        port = udpPort;
        deviceDir = Files.createTempDirectory("bacsimdev").toFile();
        simulator = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        device = new BACnetTestDeviceSpec(SIM_INSTANCE, "Sim2701", 24, new AddressBindingTable(NETWORK, null));
        simulator.start(device, "simConn", new BACnetDataLinkIP(port, new BACnetAddress(0, SIM_IP, new byte[]{(byte) 255, 0, 0, 0})),
                "simServer", SIM_INSTANCE, NETWORK, false);
        device.setupTestDevice(simulator.getServer(), deviceDir, deviceProps);

        ServiceTestSystems.open(systemName);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode system = session.getExpectedNode("/trees/config/system");
            // the devices are bound from their nodes' MAC addresses (a new system binds dynamically)
            system.getChild("use_static_bindings").setValueString("true");
            // a site as discovery makes one (in the server's time zone), with no group cache device
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("/trees/network"), "site1");
            site.setTimeZone(CJTimeZone.getLocalTimeZoneId(), false);
            site.getChild("~group-cache-device").setValueString("!none");
            CoreNode net = site.createChild(NodeType.toNodeType("BACNET-NETWORK"), "ipnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(NETWORK));
            net.createChild(NodeType.toNodeType("LINK"), "~connection");
            ((CoreNetwork) net).initDefaultConnection();
            CoreNode dev;
            if (asDiscovered)
            {
                dev = session.getExpectedNode("/defs/core/discoveryclones/bacnet_device").clone(net, "sim");
                CoreEquipmentNode driver = ((CoreHWDevice) dev).getDriver();
                driver.setDefinition(((CoreHWDevice) dev).getLatestDriverDefinition());
                driver.evalAndSet("device/object_identifier.value", "8:" + SIM_INSTANCE);
            }
            else
            {
                dev = net.createChild(NodeType.toNodeType("BACNET-DEVICE"), "sim");
                dev.setAttribute(CoreNode.DEFINITION, "/defs/core");
            }
            dev.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(SIM_INSTANCE));
            dev.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.71:" + port);
            devicePath = dev.getFullPath();

            CoreNode conn = ConnectionManager.getConnectionNode(net);
            conn.getChild("ip_address").setValueString("127.0.0.1");
            conn.getChild("port").setValueString(Integer.toString(port));
            connName = conn.getReferenceName();
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * The system's connection with its services started directly (not through the licensed
     * Core.registerAndStartService), registered with the server under the names the connection
     * would register them.
     */
    public static BACnetIPConnection startBehindLicence() throws Exception
    {
        return startBehindLicence(connName, SimulatedBACnetSystem::ipConnection);
    }

    private static BACnetIPConnection ipConnection(CoreNode node)
    {
        return new BACnetIPConnection(node)
        {
            protected void startService(String ext, CJService service)
            {
                startServiceBehindLicence(this, ext, service);
            }
        };
    }

    /**
     * The connection /trees/config/connections/NAME of the open system, made by make (its class
     * with startService calling {@link #startServiceBehindLicence}) and started.
     */
    public static <C extends Connection> C startBehindLicence(String name, Function<CoreNode, C> make) throws Exception
    {
        C conn;
        CoreDataSession session = CoreDataSession.open();
        try
        {
            conn = make.apply(session.getExpectedNode("/trees/config/connections/" + name));
        }
        finally
        {
            session.close();
        }
        direct.add(conn);
        conn.start(false);
        return conn;
    }

    /** What Connection.startService does once the licence check has let the service start. */
    public static void startServiceBehindLicence(Connection conn, String ext, CJService service)
    {
        Core.registerService(conn.connNodePath + " " + ext, service);
        Core.startService(conn.getName() + " " + ext, conn.connNodePath + " " + ext, service);
    }

    /**
     * The FIELDCOMM subsystem's static.connections item (ConnectionManager.initialize, whose start
     * of the licensed connection is refused), with the connection started behind the licence check
     * ({@link #startBehindLicence()}) put in its place, so that the jobs that look their device's
     * connection up (ConnectionManager.connectTo, getConnection) reach the device through it.
     */
    public static BACnetIPConnection startInConnectionManager() throws Exception
    {
        return startInConnectionManager(connName, SimulatedBACnetSystem::ipConnection);
    }

    /** {@link #startInConnectionManager()} for the connection NAME, made as startBehindLicence makes it. */
    public static <C extends Connection> C startInConnectionManager(String name, Function<CoreNode, C> make) throws Exception
    {
        if (!ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", true);
        C conn = startBehindLicence(name, make);
        putInConnectionManager(name, conn);
        return conn;
    }

    /** Puts a connection started behind the licence check in the place ConnectionManager keeps for its node. */
    static void putInConnectionManager(String name, Connection conn) throws Exception
    {
        Field map = ConnectionManager.class.getDeclaredField("connectionMap");
        map.setAccessible(true);
        ((Map) map.get(null)).put(name.toLowerCase(), conn);
    }

    /**
     * As {@link #startInConnectionManager()}, with a connection of BACnetIPConnection's own class,
     * the only one Discover.findAConnection takes: the services its initializeServices makes are
     * made and started here directly, behind the licence check (its client's requests not held back
     * by device), so that its own start finds them running and connects.
     */
    public static BACnetIPConnection startOwnClassInConnectionManager() throws Exception
    {
        return startInConnectionManager(connName, SimulatedBACnetSystem::ownClass);
    }

    private static BACnetIPConnection ownClass(CoreNode node)
    {
        BACnetIPConnection conn = new BACnetIPConnection(node);
        try
        {
            // the configuration its start loads first (tuning parameters, address, network)
            Method load = Connection.class.getDeclaredMethod("loadConfiguration");
            load.setAccessible(true);
            load.invoke(conn);
            conn.clientService = new BACnetClientService(conn.serviceTimeout);
            conn.poll = new PollBACnetGateways(conn);
            conn.ec = new BACnetEventConsumer(conn);
            conn.serverService = new BACnetServerService(conn.ec, conn.serviceTimeout, conn.getDisableFieldEvents());
            startServiceBehindLicence(conn, "Server", conn.serverService);
            conn.myProtocol = new BACnetProtocol(conn.getTuningParameter(TuningParameter.TIMEOUT), conn.getTuningParameter(TuningParameter.RETRIES),
                    BACnetConnection.createPTConsumers());
            conn.myProtocol.start(conn.getName(), new BACnetDataLinkIP(conn.getPort(), conn.getMyAddress()), conn.serverService,
                    conn.deviceInstance, conn.networkNumber, StaticBindingUtility.isEnabled(), StaticBindingUtility.isLogBindingConflictsEnabled());
            conn.clientService.setProtocol(conn.myProtocol);
            startServiceBehindLicence(conn, "Client", conn.clientService);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return conn;
    }

    public static void close() throws Exception
    {
        for (Connection conn : direct) conn.stop(0);
        direct.clear();
        if (ConnectionManager.isInitialized()) RunmodeItems.runStatic("static.connections", false);
        if (simulator != null) simulator.stop();
        ServiceTestSystems.close();
    }
}
