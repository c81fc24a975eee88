package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.core.tools.AutoBuilder;
import com.callazo.green.core.tools.AutoBuilderLibraries;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shell's BACnet discovery against 010's simulated device, over the system's BACnet/IP
 * connection started behind its licence check (of BACnetIPConnection's own class, as discovery takes
 * no other), with the devices bound dynamically: the discovered site and local network, the device
 * with the driver its definition names, and the device's objects, each kind from its block; the
 * discovered device is copied and goes through an AutoBuilder library. The system's own device
 * node is made as discovery makes one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiscoverCommandTest
{
    private static int telnetPort;

    @BeforeClass
    public static void startDeviceAndShell() throws Exception
    {
        Properties props = new Properties();
        // An instances value lists instance numbers, so "1" here and "2" below give av1 and bv2.
        // The names set on them are what discovery reports and what the nodes show.
        props.setProperty("AV.instances", "1");
        props.setProperty("AV.1.name", "Zone Temp");
        props.setProperty("BV.instances", "2");
        props.setProperty("BV.2.name", "Occupied");
        // and a notification class, an analog input and a trend log
        props.setProperty("NC.instances", "1");
        props.setProperty("AI.instances", "4");
        props.setProperty("TRN.instances", "5");
        // The device needs a name for each .bin file read from deviceDir; below, file3 is expected
        // to be named File_3.
        SimulatedBACnetSystem.open("discsys", 47993, props, true);
        // and the device's module status file, its file object 3
        Files.write(new File(SimulatedBACnetSystem.deviceDir, "x_File_3.bin").toPath(), "Module status".getBytes("ISO-8859-1"));
        SimulatedBACnetSystem.device.generateFileObjects(SimulatedBACnetSystem.deviceDir, props);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // discovery finds the devices by Who-Is, which static bindings turn off
            session.getExpectedNode("/trees/config/system/use_static_bindings").setValueString("false");
            session.commit();
        }
        finally
        {
            session.close();
        }
        // Started only after use_static_bindings is committed as false.
        SimulatedBACnetSystem.startOwnClassInConnectionManager();

        TestOperators.add("dina", "Dina", "Alder-29", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
    }

    @Test
    public void discoveryMakesTheSiteNetworkDeviceAndObjects() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("dina", "Alder-29");
            // Sites, then networks, then devices, each finding what the one before made under
            // /trees/network/discovered. The object step runs at the device node that discover
            // devices made.
            String sites = t.command("discover sites");
            assertTrue(sites, sites.contains("Done."));
            String networks = t.command("discover networks");
            assertTrue(networks, networks.contains("Ended with 1 known networks."));
            // the device's name is read from it
            String devices = t.command("discover devices");
            assertTrue(devices, devices.contains("Found Sim2701"));
            // the objects of the device it is at
            t.command("cd /trees/network/discovered/network0/device" + SimulatedBACnetSystem.SIM_INSTANCE);
            String objects = t.command("discover create objects");
            assertTrue(objects, objects.contains("Found Zone Temp") && objects.contains("Found Occupied"));
            t.exit();
        }
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode network = session.getExpectedNode("/trees/network/discovered/network0");
            // network0's ~connection child targets the system's BACnet connection under
            // /trees/config/connections.
            assertEquals("Local Network /trees/config/connections/" + SimulatedBACnetSystem.connName, network.getDisplayName() + " "
                    + network.getChild("~connection").getAttribute(CoreNode.TARGET));
            CoreNode driver = network.evalToNode("device" + SimulatedBACnetSystem.SIM_INSTANCE + "/driver");
            // Object identifiers read as BACnet object type number and instance. For example,
            // 8:SIM_INSTANCE is the device, 2:1 is analog value 1, 5:2 is binary value 2 and 10:3
            // is file 3.
            assertEquals("Sim2701 /defs/equipment/drv_discovered_1 8:" + SimulatedBACnetSystem.SIM_INSTANCE, driver.getParent().getDisplayName() + " "
                    + driver.getAttribute(CoreNode.DEFINITION) + " " + driver.evalToNode("device/object_identifier").getValueString());
            assertEquals("Zone Temp 2:1", driver.getChild("av1").getDisplayName() + " " + driver.evalToNode("av1/object_identifier").getValueString());
            assertEquals("Occupied 5:2", driver.getChild("bv2").getDisplayName() + " " + driver.evalToNode("bv2/object_identifier").getValueString());
            assertEquals("File_3 10:3", driver.getChild("file3").getDisplayName() + " " + driver.evalToNode("file3/object_identifier").getValueString());
            // The node types show that each kind came from its own block: notification class 15:1,
            // analog input 0:4, trend log 20:5.
            assertEquals("BACNET-NOTIFICATION-CLASS 15:1 BACNET-ANALOG-INPUT 0:4 BACNET-TREND-LOG 20:5",
                    describe(driver.getChild("nc1")) + " " + describe(driver.getChild("ai4")) + " " + describe(driver.getChild("trn5")));
        }
        finally
        {
            session.close();
        }
    }

    /**
     * The device the discovery above made is copied and pasted beside itself, and goes with its
     * system through an AutoBuilder library into a new system (which closes the system: the tests
     * run in name order, this one last).
     */
    @Test
    public void theDiscoveredDeviceIsCopiedAndGoesThroughALibrary() throws Exception
    {
        String network = "/trees/network/discovered/network0";
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(session.getExpectedNode(network + "/device" + SimulatedBACnetSystem.SIM_INSTANCE));
            // Pasted beside the original in network0, with display name "Sim copy" and reference
            // name "simcopy"; the copy is looked up under that name after the rebuild.
            helper.executeCopy(session.getExpectedNode(network), "Sim copy", "simcopy", null);
            session.commit();
        }
        finally
        {
            session.close();
        }
        // The simulated system is closed before AutoBuilder exports discsys; after this the test
        // works only on the library and the system built from it.
        SimulatedBACnetSystem.close();

        File library = new File(CoreTestInstalls.get(), "discsys.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:discsys", "-autolib:" + library}));
        assertTrue(AutoBuilderLibraries.buildWithDbprop(library, "discdst"));
        // Switched to discdst before openForServer, so the server opens the system built from the
        // library rather than discsys.
        CJProduct.setProperty("system_directory", "discdst");
        CoreDatabaseServer.openForServer();
        session = CoreDataSession.open();
        try
        {
            CoreNode net = session.getExpectedNode(network);
            // After going through the library, both the device and its copy keep the discovered
            // device definition and a driver defined by drv_discovered_1.
            String definitions = " /defs/bacnet/ashrae/devicetypes/device-module/discovered drv_discovered_1";
            assertEquals("Sim2701" + definitions, describeDevice(net.getChild("device" + SimulatedBACnetSystem.SIM_INSTANCE)));
            assertEquals("Sim copy" + definitions, describeDevice(net.getChild("simcopy")));
        }
        finally
        {
            session.close();
            CoreDatabaseServer.close();
        }
    }

    private static String describeDevice(CoreNode device) throws Exception
    {
        // The cast means only device nodes can be passed.
        return device.getDisplayName() + " " + device.getAttribute(CoreNode.DEFINITION) + " " + ((CoreHWDevice) device).getDriver().getDefinitionName();
    }

    private static String describe(CoreNode object) throws Exception
    {
        // Gives, for example, "BACNET-ANALOG-INPUT 0:4" for ai4.
        return NodeType.toString(object.getNodeType()) + " " + object.evalToNode("object_identifier").getValueString();
    }
}
