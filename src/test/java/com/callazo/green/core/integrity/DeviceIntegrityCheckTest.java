package com.callazo.green.core.integrity;

import com.callazo.green.core.comm.connection.SimulatedCcnSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.EquipmentFiles;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.process.DeveloperBuiltin;
import com.callazo.green.core.process.executable.Checkintegrity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The device check, run as the checkintegrity command, over the CCN test system (SimulatedCcnSystem)
 * whose controller controls one equipment of a control program of one block (EquipmentFiles), cloned
 * and attached as CCN discovery does: to the control device only.
 */
public class DeviceIntegrityCheckTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        SimulatedCcnSystem.open("devintegsys");
        EquipmentFiles.write("ahuprog", "supply_temp", "m$mbav", "2:1");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment")
                    .clone(session.getExpectedNode("/trees/geographic"), "ahu2");
            equipment.setDefinition("ahuprog");
            ((CoreHWDevice) session.getExpectedNode(SimulatedCcnSystem.devicePath)).attachControllingEquipment(Collections.singletonList(equipment));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        SimulatedCcnSystem.close();
    }

    @Test
    public void equipmentOnlyOnAControlDevicePasses() throws Exception
    {
        String out = DeveloperBuiltin.run(new ServiceUserSession("integrity"), "/", Checkintegrity.class, "device");
        assertTrue(out, out.contains("Integrity Check successful."));
    }
}
