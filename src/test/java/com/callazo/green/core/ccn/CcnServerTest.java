package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.SimulatedCcnSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.process.DeveloperBuiltin;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.core.process.executable.ccn;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CCN through the server, against the CCN gateway stand-in on loopback: a new system's CCN network
 * with its CCN/IP connection (SimulatedCcnSystem), the connection started behind the licence check
 * in ConnectionManager's place, the developer-only ccn command run behind the developer check as the
 * shell starts a builtin, and ccnip over telnet.
 */
public class CcnServerTest
{
    private static int telnetPort;
    private static boolean integratorAdded;

    @BeforeClass
    public static void startStandInAndSystem() throws Exception
    {
        SimulatedCcnSystem.open("ccnsys");
        SimulatedCcnSystem.startInConnectionManager();
        RunmodeItems.runStatic("static.viewinfocache", true);
        TestOperators.add("carla", "Carla", "Birch-62", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedCcnSystem.close();
    }

    private static String ccn(String nodePath, String... args) throws Exception
    {
        return DeveloperBuiltin.run(new ServiceUserSession("ccn"), nodePath, ccn.class, args);
    }

    /**
     * The network, cloned from the template as a paste and discovery clone it, has its default
     * connection cloned from the CCN/IP template, which the connection manager runs as a CCN/IP
     * connection; its copy, pasted beside it, takes the same connection and the copied devices.
     */
    @Test
    public void networkHasItsCcnIpConnectionAndIsCopiedAndPasted() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode net = session.getExpectedNode(SimulatedCcnSystem.networkPath);
            CoreNode conn = ConnectionManager.getConnectionNode(net);
            assertEquals("/defs/core/connectionclones/ccnip", conn.getAttribute(CoreNode.DEFINITION));
            Connection running = ConnectionManager.getConnection(net);
            assertTrue(running instanceof CcnIPConnection);
            assertEquals(Connection.CONNECTED, running.getState());

            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(net);
            helper.executeCopy(net.getParent(), "CCN 2", "ccn2", null);
            session.commit();
            CoreNode copy = net.getParent().getChild("ccn2");
            assertEquals(conn.getFullPath(), ConnectionManager.getConnectionNode(copy).getFullPath());
            CoreNode device = copy.getChildByType((short) 601).getChildByType((short) 600).getChildByType((short) 602);
            assertEquals("2", device.getAttribute(CoreNode.MAC_ADDRESS));
            assertEquals(SimulatedCcnSystem.DRIVER, ((CoreHWDevice) device).getDriver().getDefinitionName());
        }
        finally
        {
            session.close();
        }
    }

    /**
     * A point of the controller's status table, whose node table discovery makes, is read through
     * CcnTable and forced: the stand-in's point takes the value at the standard force level, which
     * the table then reads back.
     */
    @Test
    public void tablePointIsReadAndForced() throws Exception
    {
        String driver = SimulatedCcnSystem.devicePath + "/driver";
        ccn(driver, "discover", "tables");
        CoreDataSession session = CoreDataSession.open(new ServiceUserSession("ccn"), 1);
        try
        {
            CcnTable table = CcnTable.getTable(session.getExpectedNode(driver + "/tabletype_1/table"));
            CcnRow spt = (CcnRow) table.getRows().get(0);
            assertEquals("SPT", spt.get(CcnColumn.NAME).trim());
            assertEquals("72.5", spt.get(CcnColumn.VALUE).trim());
            spt.set(CcnColumn.VALUE, "70");
            table.commit();
            table.close();
            assertTrue(SimulatedCcnSystem.gateway.getLog().contains("FORCE SPT = 70.0 at level 4"));

            table = CcnTable.getTable(session.getExpectedNode(driver + "/tabletype_1/table"));
            spt = (CcnRow) table.getRows().get(0);
            assertEquals("70.0", spt.get(CcnColumn.VALUE).trim());
            assertEquals("4", spt.get(CcnColumn.FORCE_LEVEL).trim());
            table.close();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Table discovery makes a category node for each table type of the controller with a node for
     * each table.
     */
    @Test
    public void tableDiscoveryMakesTheTables() throws Exception
    {
        String driver = SimulatedCcnSystem.devicePath + "/driver";
        String tables = ccn(driver, "discover", "tables");
        assertTrue(tables, tables.contains("Completed discovering tables"));
        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertEquals("CRTABLE STATUS01 17 1", describe(session.getExpectedNode(driver + "/tabletype_1/table")));
            assertEquals("CRTABLE CONFIG01 16 1", describe(session.getExpectedNode(driver + "/tabletype_3/table")));
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Device discovery over the command's address ranges, with the Equipment Builder it starts (the
     * launcher's equbuildsrv, spawned from launchmodes.xml: its stand-in), runs to its end: it makes
     * the bridge to bus 75 (element 75 of the gateway's bus 0), the network of bus 75 and each of its
     * controllers with its model and driver, and for each an equipment whose definition (in
     * /defs/equipment, its program in /defs/gcps) comes from the file the Equipment Builder wrote
     * for the controller's PIC type. A second run finds them all.
     */
    @Test
    public void deviceDiscoveryMakesEachControllerWithItsEquipmentAndFindsThemAgain() throws Exception
    {
        addIntegrator();
        String first = ccn(SimulatedCcnSystem.networkPath, "discover", "devices");
        assertTrue(first, first.contains("Completed discovering devices"));
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode bus0 = session.getExpectedNode(SimulatedCcnSystem.devicePath).getParent();
            CoreNode bridge = bus0.getChildByAttribute(CoreNode.MAC_ADDRESS, "75");
            assertEquals("CCN-ROUTER BRIDGE75 (0,75) " + SimulatedCcnSystem.DRIVER, describe(bridge));
            CoreNode bus75 = bridge.getChildByType((short) 600);
            assertEquals(75, bus75.getIntAttribute(CoreNode.NETWORK_NUMBER));
            assertEquals("CCN-DEVICE VAV1 (75,1) " + SimulatedCcnSystem.DRIVER + " 64CC-3 64CC ccn_64cc_3",
                    describeWithEquipment(bus75.getChildByAttribute(CoreNode.MAC_ADDRESS, "1")));
            assertEquals("CCN-DEVICE VAV2 (75,2) " + SimulatedCcnSystem.DRIVER + " 125UX-2 125UX ccn_125ux_2",
                    describeWithEquipment(bus75.getChildByAttribute(CoreNode.MAC_ADDRESS, "2")));
        }
        finally
        {
            session.close();
        }
        String second = ccn(SimulatedCcnSystem.networkPath, "discover", "devices");
        assertTrue(second, second.contains("Completed discovering devices")
                && second.contains("Device (75,1) is in state EXISTING") && second.contains("Device (75,2) is in state EXISTING"));
    }

    /**
     * A second discovery that the same session asks for while its first is running is refused, and
     * the first stays registered as the one discovery running (here cancelled after its first address).
     */
    @Test
    public void refusedSecondDiscoveryLeavesTheFirstRegistered() throws Exception
    {
        addIntegrator();
        CoreDataSession session = CoreDataSession.open();
        Connection conn = ConnectionManager.getConnection(session.getExpectedNode(SimulatedCcnSystem.networkPath));
        session.close();
        final CVuDiscovery discovery = new CVuDiscovery(Collections.singletonList(new AddressRange(9, 9, 9, 9)), conn, new ServiceUserSession("ccn"), -1L, false);
        final String[] second = new String[2];
        DiscoveryObserver observer = (DiscoveryObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DiscoveryObserver.class}, (proxy, method, args) ->
        {
            if (method.getName().equals("attempt") && second[0] == null)
            {
                try
                {
                    discovery.discover((DiscoveryObserver) proxy);
                    second[0] = "ran";
                }
                catch (CcnException e)
                {
                    second[0] = "refused";
                }
                second[1] = "still registered: " + CVuDiscovery.zTestIsDiscoveryInProgress();
            }
            return method.getName().equals("hasCancelled") ? second[0] != null : method.getName().equals("getEntireBus") ? -1 : null;
        });
        discovery.discover(observer);
        assertEquals("refused still registered: true", second[0] + " " + second[1]);
    }

    /** Discovery over a list of address ranges scans those addresses (here cancelled at the first one). */
    @Test
    public void discoveryOverAddressRangesScansThem() throws Exception
    {
        final CoreDataSession session = CoreDataSession.open();
        try
        {
            final CoreNode net = session.getExpectedNode(SimulatedCcnSystem.networkPath);
            ServiceUserSession atSite = new ServiceUserSession("ccn") {{ setCurrentLocation(net.getParent()); }};
            Discovery discovery = new Discovery(Collections.singletonList(new AddressRange(0, 0, 2, 2)), ConnectionManager.getConnection(net), atSite, false, false);
            final StringBuilder attempts = new StringBuilder();
            discovery.discover((DiscoveryObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DiscoveryObserver.class}, (proxy, method, args) ->
            {
                if (method.getName().equals("attempt"))
                    attempts.append(args[0]);
                return method.getName().equals("hasCancelled") ? attempts.length() > 0 : null;
            }));
            assertEquals("0,2", attempts.toString());
        }
        finally
        {
            session.close();
        }
    }

    /** The device, its model number and name, and its one equipment's definition, found in /defs/equipment and /defs/gcps. */
    private static String describeWithEquipment(CoreNode device) throws Exception
    {
        List equipment = ((CoreHWDevice) device).getEquipment(false);
        assertEquals(1, equipment.size());
        String definition = ((CoreEquipmentNode) equipment.get(0)).getDefinitionName();
        device.getSession().getExpectedNode("/defs/equipment/" + definition);
        device.getSession().getExpectedNode("/defs/gcps/" + definition);
        return describe(device) + " " + device.getAttribute(CoreNode.MODEL_NUMBER) + " " + device.getAttribute(CoreNode.MODEL_NAME) + " " + definition;
    }

    private static String describe(CoreNode node) throws Exception
    {
        if (node instanceof CoreHWDevice)
            return NodeType.toString(node.getNodeType()) + " " + node.getDisplayName().replaceAll(" +", " ") + " " + ((CoreHWDevice) node).getDriver().getDefinitionName();
        return NodeType.toString(node.getNodeType()) + " " + node.getDisplayName() + " " + node.getIntAttribute(CoreNode.TABLE_TYPE) + " " + node.getIntAttribute(CoreNode.INSTANCE_NUMBER);
    }

    /**
     * The integrator: its device definition as its driver brings it (/defs/bacnet/carrier/...: a
     * BACnet router that speaks CCN and IP) and its driver's definition (/defs/equipment, its CCN
     * parameters naming the gateway's element), the device in the site's BACnet network, given
     * that driver, as a product installation carries it.
     */
    private static void addIntegrator() throws Exception
    {
        if (integratorAdded)
            return;
        integratorAdded = true;
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // in the blob of the device definitions new systems carry (its driver is no equipment instance)
            CoreNode definition = session.getExpectedNode("/defs/bacnet").createChild(NodeType.toNodeType("VENDOR"), "carrier")
                    .createChild(NodeType.toNodeType("NODE"), "devicetypes")
                    .createChild(NodeType.toNodeType("NODE"), "device-router")
                    .createChild(NodeType.toNodeType("BACNET-ROUTER"), "ivui");
            CoreNode info = definition.createChild(NodeType.toNodeType("NODE"), "info");
            info.createChild(NodeType.toNodeType("BOOLEAN"), "ccn_protocol_support").setValueString("true");
            info.createChild(NodeType.toNodeType("BOOLEAN"), "ip_network_support").setValueString("true");
            definition.createChild(NodeType.toNodeType("BDRV"), "driver");
            CoreNode gcp = session.getExpectedNode("/defs/gcps").createChild(NodeType.toNodeType("BACNET"), "drv_ivui");
            CoreNode driverDefinition = session.getExpectedNode("/defs/equipment").createChild(NodeType.toNodeType("BACNET-DRIVER-DEFINITION"), "drv_ivui");
            driverDefinition.setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
            driverDefinition.createChild(NodeType.toNodeType("NODE"), "ipdpars")
                    .createChild(NodeType.toNodeType("NODE"), "ipd_ccn_mem")
                    .createChild(NodeType.toNodeType("NODE"), "ccnpars")
                    .createChild(NodeType.toNodeType("NODE"), "addrdevice")
                    .createChild(NodeType.toNodeType("UNSIGNED"), "belement").setValueString("1");
            session.commit();
            CoreNode site = session.getExpectedNode(SimulatedCcnSystem.networkPath).getParent();
            CoreNode ipNet = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            ipNet.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            CoreHWDevice integrator = (CoreHWDevice) ipNet.createChild(NodeType.toNodeType("BACNET-ROUTER"), "ivui");
            integrator.instantiateDevice("carrier", "ivui", true);
            integrator.getDriver().setDefinition("drv_ivui");
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /** ccnip, a command of operators with the advanced field commands privilege, over telnet: it takes the connection's service and reads the controller's device table. */
    @Test
    public void ccnipConnectsAndReadsTheDevice() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("carla", "Birch-62");
            String connect = t.command("ccnip connect " + SimulatedCcnSystem.GATEWAY_IP);
            assertTrue(connect, connect.contains("CCN IP Connected"));
            String device = t.command("ccnip readdevice 0 2");
            assertTrue(device, device.contains("Device at (0,2): Device=AHU2") && device.contains("model=STANDIN-CC"));
            t.exit();
        }
    }
}
