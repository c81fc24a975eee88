package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.services.ServiceTestSystems;
import standin.cmnet.CMnetGatewayStandIn;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * A new HSQLDB system whose network tree holds site 1 with a top-level CMnet network made from the
 * shipped template (its default connection cloned from /defs/core/connectionclones/cmnetip, bound
 * to 127.0.0.1), gateway 5 on it and module 8 behind it, made from the shipped templates too and
 * instantiated from the device and driver definitions a driver brings (written here). The gateway
 * is the stand-in of stubs/standin/cmnet on 127.0.0.57.
 * <p>
 * The CMnet protocol and its alarms and trends are licensed: {@link #startInConnectionManager}
 * starts the connection with its services started directly, behind that check, as
 * SimulatedBACnetSystem starts the BACnet/IP one, and {@link #switchOnEventsBehindLicence} has its
 * event consumer poll.
 */
public final class SimulatedCMnetSystem
{
    public static final int SITE = 1;
    public static final int GATEWAY = 5;
    public static final int MODULE = 8;

    public static CMnetGatewayStandIn gateway;
    public static String networkPath, gatewayPath, modulePath, connName;
    private static CMnetIPConnection direct;

    private SimulatedCMnetSystem()
    {
    }

    /** Starts the gateway stand-in and opens a new system with the network, the gateway, the module and the connection on that port. */
    public static void open(String systemName, int port) throws Exception
    {
        gateway = new CMnetGatewayStandIn(InetAddress.getByName("127.0.0.57"), GATEWAY);
        gateway.module(MODULE, "Test module");
        gateway.start();

        ServiceTestSystems.open(systemName);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            addDrivers(session);
            session.commit();
            // a site as discovery makes one, numbered
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("$net"), "site1");
            site.setTimeZone(CJTimeZone.getLocalTimeZoneId(), false);
            site.getChild("~group-cache-device").setValueString("!none");
            site.setAttribute(CoreNode.SITE_NUMBER, Integer.toString(SITE));
            CoreNode net = session.getExpectedNode("/defs/master/cmnet/new_network").clone(site, "cmnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "cmnet");
            CoreHWDevice gw = device(net, "new_device_router", "gw5", "gateway", "gwdrv", GATEWAY, 501);
            // the gateway's address on its CMnet/IP network (CMnetBindingUtility)
            String[] ip = {"127", "0", "0", "57"};
            for (int i = 0; i < 4; i++)
                gw.evalToNode("driver/legacy_fb/parameters/cmsp/netp/cstm/ip" + (3 - i)).setValueString(ip[i]);
            CoreNode modules = session.getExpectedNode("/defs/master/cmnet/new_network").clone(gw, "modules");
            modules.setAttribute(CoreNode.MEDIA_TYPE, "cmnet");
            CoreHWDevice module = device(modules, "new_device", "mod8", "module", "moddrv", MODULE, 508);
            // made, they are marked for their memory download; the download the user then runs
            // clears the task list (and the devices' status), after which the field is written to
            DownloadServiceUtility.clearDownloadTasks(session);
            networkPath = net.getFullPath();
            gatewayPath = gw.getFullPath();
            modulePath = module.getFullPath();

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
        DeviceEquipmentStatusList.buildStatusList();
    }

    /** A gateway or module from the shipped template, instantiated from its definition, with its CMnet address and device number. */
    private static CoreHWDevice device(CoreNode parent, String template, String name, String definition, String driver, int address, int number) throws Exception
    {
        CoreHWDevice device = (CoreHWDevice) parent.getSession().getExpectedNode("/defs/master/cmnet/" + template).clone(parent, name);
        device.instantiateDevice("testvendor", definition, true);
        device.getDriver().setDefinition(driver);
        device.setAttribute(CoreNode.MAC_ADDRESS, Integer.toString(address));
        device.setDeviceNumber(number);
        return device;
    }

    /**
     * The definitions a driver brings: the gateway's and module's device definitions
     * (/defs/cmnet/VENDOR/devicetypes/TYPE/NAME, exec access) with their drivers, and the drivers'
     * definitions (/defs/equipment) with their control programs (/defs/gcps). The gateway's driver
     * definition holds its address parameters; the module's a trend of channel 2 logged every 5 minutes.
     */
    private static void addDrivers(CoreDataSession session) throws Exception
    {
        // held as the shipped templates are, in a blob (their drivers are no equipment instances)
        CoreNode cmnet = child(session.getExpectedNode("/defs"), "NODE", "cmnet");
        cmnet.setFlagsFromXml("b");
        CoreNode types = child(child(cmnet, "VENDOR", "testvendor"), "NODE", "devicetypes");
        CoreNode gwdrv = driver(child(types, "NODE", "device-router").createChild(NodeType.toNodeType("CMNET-GATEWAY"), "gateway"), "gwdrv");
        gwdrv.getChild("device").createChild(NodeType.toNodeType("BOOLEAN"), "use_default_ip").setValueString("false");
        CoreNode netp = child(child(child(child(gwdrv, "NODE", "legacy_fb"), "NODE", "parameters"), "NODE", "cmsp"), "NODE", "netp");
        netp.createChild(NodeType.toNodeType("STRING"), "scpe");
        CoreNode cstm = netp.createChild(NodeType.toNodeType("NODE"), "cstm");
        for (int i = 0; i < 4; i++)
            cstm.createChild(NodeType.toNodeType("INTEGER"), "ip" + i).setValueString("0");

        CoreNode moddrv = driver(child(types, "NODE", "device-module").createChild(NodeType.toNodeType("CMNET-DEVICE"), "module"), "moddrv");
        CoreNode trend = child(child(moddrv, "NODE", "legacy_fb"), "NODE", "parameters").createChild(NodeType.toNodeType("NODE"), "trnd1");
        trend.createChild(NodeType.toNodeType("STRING"), "name").setValueString("Zone temperature");
        trend.createChild(NodeType.toNodeType("BOOLEAN"), "cfg0").setValueString("true");
        trend.createChild(NodeType.toNodeType("BOOLEAN"), "trep").setValueString("true");
        trend.createChild(NodeType.toNodeType("OCTET-STRING"), "chan").setValueString("02");
        trend.createChild(NodeType.toNodeType("UNSIGNED"), "xad0").setValueString("0");
        trend.createChild(NodeType.toNodeType("BOOLEAN"), "cfg1").setValueString("false");
        trend.createChild(NodeType.toNodeType("UNSIGNED"), "xad1").setValueString("5");
        child(moddrv.getChild("legacy_fb"), "NODE", "status").createChild(NodeType.toNodeType("NODE"), "trnd1")
                .createChild(NodeType.toNodeType("REAL"), "val");
        moddrv.createChild(NodeType.toNodeType("CMNET-OBJECT-342"), "trnd1");
    }

    /**
     * The device definition's driver, and the driver's definition with its control program: the
     * driver's blocks are the definition's, which setDefinition gives the device's driver.
     */
    private static CoreNode driver(CoreNode deviceDefinition, String name) throws Exception
    {
        deviceDefinition.setAttribute(CoreNode.ACCESS_TYPE, "exec6");
        deviceDefinition.createChild(NodeType.toNodeType("CDRV"), "driver");
        CoreNode gcp = child(deviceDefinition.getSession().getExpectedNode("/defs"), "NODE", "gcps").createChild(NodeType.toNodeType("NODE"), name);
        CoreNode definition = child(deviceDefinition.getSession().getExpectedNode("/defs"), "NODE", "equipment").createChild(NodeType.toNodeType("CMNET-DRIVER-DEFINITION"), name);
        definition.setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
        // the list of the driver's objects (DeviceAndObjectCache)
        definition.createChild(NodeType.toNodeType("NODE"), "~objnodes");
        CoreNode device = definition.createChild(NodeType.toNodeType("NODE"), "device");
        device.createChild(NodeType.toNodeType("OBJECT-ID"), "object_identifier");
        device.createChild(NodeType.toNodeType("STRING"), "object_name");
        return definition;
    }

    private static CoreNode child(CoreNode parent, String type, String name) throws Exception
    {
        return parent.hasChild(name) ? parent.getChild(name) : parent.createChild(NodeType.toNodeType(type), name);
    }

    /**
     * The FIELDCOMM subsystem's static.connections item (whose start of the licensed connection is
     * refused), with the system's connection started behind the licence check put in its place.
     */
    public static CMnetIPConnection startInConnectionManager() throws Exception
    {
        return direct = SimulatedBACnetSystem.startInConnectionManager(connName, node -> new CMnetIPConnection(node)
        {
            protected void startService(String ext, CJService service)
            {
                SimulatedBACnetSystem.startServiceBehindLicence(this, ext, service);
            }
        });
    }

    /**
     * The connection's event consumer polls the gateways for alarms and trends only where the
     * licence has the CMnet events feature (CJProduct.doesCMnetEvents): switched on behind that
     * check, and registered as the connection registers them.
     */
    public static void switchOnEventsBehindLicence() throws Exception
    {
        Field consumer = CMnetIPConnection.class.getDeclaredField("ec");
        consumer.setAccessible(true);
        CMnetEventConsumer events = (CMnetEventConsumer) consumer.get(direct);
        Field licensed = CMnetEventConsumer.class.getDeclaredField("licenseEventsAndTrends");
        licensed.setAccessible(true);
        licensed.setBoolean(events, true);
        events.setSendEvents(direct.areEventsEnabled());
        events.setSendTrends(direct.areTrendsEnabled());
        direct.registerForEventsAndTrends();
    }

    /** SimulatedBACnetSystem.close stops the connection it started, the connections item and the system. */
    public static void close() throws Exception
    {
        SimulatedBACnetSystem.close();
        if (gateway != null) gateway.close();
    }
}
