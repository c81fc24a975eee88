package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shell's BACnet discovery against 010's simulated device, over the system's BACnet/IP
 * connection started behind its licence check (of BACnetIPConnection's own class, as discovery takes
 * no other), with the devices bound dynamically: the discovered site and local network, the device
 * with the driver its definition names, and the device's objects.
 */
public class DiscoverCommandTest
{
    private static int telnetPort;

    @BeforeClass
    public static void startDeviceAndShell() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("AV.instances", "1");
        props.setProperty("AV.1.name", "Zone Temp");
        props.setProperty("BV.instances", "2");
        props.setProperty("BV.2.name", "Occupied");
        SimulatedBACnetSystem.open("discsys", 47993, props);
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
            String sites = t.command("discover sites");
            assertTrue(sites, sites.contains("Done."));
            String networks = t.command("discover networks");
            assertTrue(networks, networks.contains("Ended with 1 known networks."));
            // the device's name is read from it
            String devices = t.command("discover devices");
            assertTrue(devices, devices.contains("Found Sim2701"));
            String objects = t.command("discover objects");
            assertTrue(objects, objects.contains("Found Zone Temp") && objects.contains("Found Occupied"));
            t.exit();
        }
        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode network = session.getExpectedNode("/trees/network/discovered/network0");
            assertEquals("Local Network /trees/config/connections/" + SimulatedBACnetSystem.connName, network.getDisplayName() + " "
                    + network.getChild("~connection").getAttribute(CoreNode.TARGET));
            CoreNode driver = network.evalToNode("device" + SimulatedBACnetSystem.SIM_INSTANCE + "/driver");
            assertEquals("Sim2701 /defs/equipment/drv_discovered_1 8:" + SimulatedBACnetSystem.SIM_INSTANCE, driver.getParent().getDisplayName() + " "
                    + driver.getAttribute(CoreNode.DEFINITION) + " " + driver.evalToNode("device/object_identifier").getValueString());
            assertEquals("Zone Temp 2:1", driver.getChild("av1").getDisplayName() + " " + driver.evalToNode("av1/object_identifier").getValueString());
            assertEquals("Occupied 5:2", driver.getChild("bv2").getDisplayName() + " " + driver.evalToNode("bv2/object_identifier").getValueString());
            assertEquals("File_3 10:3", driver.getChild("file3").getDisplayName() + " " + driver.evalToNode("file3/object_identifier").getValueString());
        }
        finally
        {
            session.close();
        }
    }
}
