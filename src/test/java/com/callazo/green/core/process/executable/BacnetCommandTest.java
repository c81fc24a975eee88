package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertTrue;

/**
 * The shell's `bacnet` command over telnet against 010's simulated BACnet device, whose connection
 * is started behind the licence check: connected at the device's node, it reads the device's
 * properties and object list; before "bacnet connect" it says that it has no connection.
 */
public class BacnetCommandTest
{
    /**
     * Set once in startDeviceAndShell and shared by every test's telnet connection.
     */
    private static int telnetPort;

    @BeforeClass
    public static void startDeviceAndShell() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("Model_Name", "CmdSim");
        props.setProperty("AV.instances", "1,2");
        // AV.instances "1,2" gives the device analog values 1 and 2, which the objectlist check
        // expects as AV:1 and AV:2. Model_Name is the text readprop model-name must show.
        SimulatedBACnetSystem.open("bacnetcmdsys", 47977, props);
        SimulatedBACnetSystem.startInConnectionManager();

        TestOperators.add("ivan", "Ivan", "Cedar-57", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
    }

    @Test
    public void bacnetReadsTheDeviceAtItsNode() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("ivan", "Cedar-57");
            // Run before cd and connect, so no connection exists yet; moving this later would
            // break the first assertion.
            String unconnected = t.command("bacnet readprop object-name");
            assertTrue(unconnected, unconnected.contains("No connection defined. Do \"bacnet connect\"."));

            // bacnet connect works at the node the shell is at, so the cd has to come first.
            t.command("cd " + SimulatedBACnetSystem.devicePath);
            t.command("bacnet connect");
            String device = t.command("bacnet device " + SimulatedBACnetSystem.SIM_INSTANCE);
            assertTrue(device, device.contains("device=DEV:" + SimulatedBACnetSystem.SIM_INSTANCE));
            // the property's encoding, dumped in hex with its text beside
            String name = t.command("bacnet readprop model-name");
            assertTrue(name, name.contains("0000: 75 07 00 43 6d 64 53 69 6d") && name.contains("CmdSim"));
            String objects = t.command("bacnet objectlist");
            assertTrue(objects, objects.contains("AV:1") && objects.contains("AV:2") && objects.contains("DEV:" + SimulatedBACnetSystem.SIM_INSTANCE));
            // an object the device does not have: the device's error
            t.command("bacnet object AV:9");
            String unknown = t.command("bacnet readprop present-value");
            assertTrue(unknown, unknown.contains("BACnet service error") && unknown.contains("unknown object"));
            t.exit();
        }
    }
}
