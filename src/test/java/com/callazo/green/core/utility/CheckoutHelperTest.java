package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.EquipmentFiles;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The checkout export of a geographic tree on an HSQLDB system, as the shell's export does it.
 */
public class CheckoutHelperTest
{
    /**
     * The install folder CoreTestInstalls.get() returns; the export file is written there.
     */
    private static File dir;

    @BeforeClass
    public static void openSystem() throws Exception
    {
        dir = CoreTestInstalls.get();
        // Creates the HSQLDB system "checkoutsys" from renewdb.xml. system_directory is set to the
        // same name before openForServer, so the server opens this system.
        CoreDatabaseServer.createSystem("checkoutsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "checkoutsys");
        CoreDatabaseServer.openForServer();
    }

    @AfterClass
    public static void closeSystem()
    {
        // Closes only an open database, so a setup that failed before opening does not raise a
        // second error here.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void exportsEquipmentWithoutADeviceTimeNode() throws Exception
    {
        File export = new File(dir, "checkout.xml");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // a BACnet equipment as discovery clones it, given its definition; it has no device
            // time child
            EquipmentFiles.write("ahuprog", "supply_temp", "m$mbav", "2:1");
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment")
                    .clone(session.getExpectedNode("/trees/geographic"), "ahu1");
            equipment.setDisplayName("AHU 1");
            equipment.setDefinition("ahuprog");
            session.commit();

            // Exports the whole geographic tree, which now holds ahu1 and its definition but no
            // device time child.
            CheckoutHelper.doExport(Collections.singletonList(session.getExpectedNode("/trees/geographic")), export);
        }
        finally
        {
            session.close();
        }
        // The file is read after the session has closed. The check is only that a CHECKOUT section
        // was written, not what it contains.
        assertTrue(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).contains("CHECKOUT"));
    }
}
