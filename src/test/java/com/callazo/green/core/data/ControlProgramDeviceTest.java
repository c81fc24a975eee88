package com.callazo.green.core.data;

import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A control program of two blocks of the shipped block set, in an equipment file the test writes
 * and bundles, attached to an equipment of 010's simulated BACnet device (its node made as discovery
 * makes it, with its driver) as the program attaches one (DatabaseDelegate.createEquipment: the
 * shipped equipment template's clone, given its definition, attached to the device). The BACnet
 * connection is started behind its licence check.
 */
public class ControlProgramDeviceTest
{
    private static int telnetPort;

    @BeforeClass
    public static void attachEquipment() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("AV.instances", "1");
        props.setProperty("AV.1.name", "Supply Air Temp");
        props.setProperty("BV.instances", "1");
        props.setProperty("BV.1.name", "Supply Fan");
        SimulatedBACnetSystem.open("cpdevsys", 47991, props, true);
        // the device's module status, its file object 3
        Files.write(new File(SimulatedBACnetSystem.deviceDir, "x_File_3.bin").toPath(), "Module status: Sim2701 running".getBytes("ISO-8859-1"));
        SimulatedBACnetSystem.device.generateFileObjects(SimulatedBACnetSystem.deviceDir, props);
        SimulatedBACnetSystem.startInConnectionManager();
        EquipmentFiles.write("ahuprog", "supply_temp", "m$mbav", "2:1", "fan", "m$mbbv", "5:1");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment")
                    .clone(session.getExpectedNode("/trees/geographic"), "ahu1");
            equipment.setDefinition("ahuprog");
            ((CoreHWDevice) session.getExpectedNode(SimulatedBACnetSystem.devicePath)).attachEquipment(Collections.singletonList(equipment));
            session.commit();
        }
        finally
        {
            session.close();
        }

        TestOperators.add("ezra", "Ezra", "Birch-64", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD,
                PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
    }

    @Test
    public void theProgramsDefinitionIsBuiltAndItsPointsReadTheDevice() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_USEFIELD);
        try
        {
            CoreNode definition = session.getExpectedNode("/defs/equipment/ahuprog");
            // the blocks in the shipped block order (/defs/ui/mbsort): analog value before binary value
            assertEquals(0, definition.getChild("program").getSort());
            assertEquals(1, definition.getChild("supply_temp").getSort());
            assertEquals(2, definition.getChild("fan").getSort());
            CoreNode equipment = session.getExpectedNode("/trees/geographic/ahu1");
            assertEquals(definition.getPath(), equipment.getAttribute(CoreNode.DEFINITION));
            assertTrue(((CoreEquipmentNode) equipment).isModeled());
            assertEquals(SimulatedBACnetSystem.devicePath, ((CoreEquipmentNode) equipment).findMyDevice().getFullPath());
            assertEquals("Supply Air Temp", read(equipment, "supply_temp/object_name"));
            assertEquals("0.0", read(equipment, "supply_temp/present_value"));
            assertEquals("Supply Fan", read(equipment, "fan/object_name"));
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void theShellsCommandsRunOnTheDeviceAndEquipment() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("ezra", "Birch-64");
            String count = t.command("count summary");
            assertTrue(count, count.contains("Total number of equipment instances                      1")
                    && count.contains("Total number of equipment definitions                    1")
                    && count.contains("Total number of driver definitions                       1"));
            String memtest = t.command("memtest");
            assertTrue(memtest, memtest.contains("No extra defs found") && memtest.contains("No overlapping defs found"));
            String instances = t.command("findinstances -eq ahuprog");
            assertTrue(instances, instances.contains("Found 1 instance(s) of defintion ahuprog:") && instances.contains("/trees/geographic/ahu1"));
            t.command("cd " + SimulatedBACnetSystem.devicePath);
            String modstat = t.command("modstat");
            assertTrue(modstat, modstat.contains("Module status: Sim2701 running"));
            // the device is modeled (its access type), so NAT leaves its notification class alone
            String nat = t.command("nat reset");
            assertTrue(nat, nat.contains("Done.") && !nat.contains("Exception"));
            t.command("cd /trees/geographic/ahu1/supply_temp");
            String here = t.command("bacnet here");
            assertTrue(here, here.contains("device=8:" + SimulatedBACnetSystem.SIM_INSTANCE + " object=2:1"));
            String name = t.command("bacnet readprop object-name");
            assertTrue(name, name.contains("Supply Air Te"));
            t.exit();
        }
    }

    private static String read(CoreNode equipment, String point) throws Exception
    {
        CoreNode node = equipment.evalToNode(point);
        assertTrue(point, node.makeFresh(3));
        return node.getValueString();
    }
}
