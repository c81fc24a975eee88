package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.EquipmentFiles;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An equipment of a control program (an equipment file the test writes, of two blocks of the
 * shipped block set) is copied and pasted beside itself, and both go through an AutoBuilder library
 * into a new system, which gets the equipment file with them.
 */
public class EquipmentLibraryTest
{
    /**
     * Closes whatever the test left open, including after a failed assertion.
     */
    @After
    public void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void equipmentIsCopiedPastedExportedAndImported() throws Exception
    {
        File dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("eqsrc", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "eqsrc");
        CoreDatabaseServer.openForServer();
        // The blocks come in triples of name, block type and object identifier. zone_temp gets 2:3
        // and damper gets 5:4, and both are checked after the import. The file is written while
        // eqsrc is the current system.
        EquipmentFiles.write("vavprog", "zone_temp", "m$mbav", "2:3", "damper", "m$mbbv", "5:4");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreEquipmentNode vav = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment")
                    .clone(session.getExpectedNode("$geo/site"), "vav1");
            // The equipment file's name. In the built system it reads back as
            // /defs/equipment/vavprog.
            vav.setDefinition("vavprog");
            session.commit();
            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(vav);
            // The copy is placed beside the original under the same parent. An equipment copy
            // needs no address.
            helper.executeCopy(vav.getParent(), "VAV 2", "vav2", null);
            session.commit();
        }
        finally
        {
            session.close();
            // Closed even on failure, so the export runs against a closed eqsrc.
            CoreDatabaseServer.close();
        }

        File library = new File(dir, "eqsrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:eqsrc", "-autolib:" + library}));
        assertTrue(AutoBuilderLibraries.buildWithDbprop(library, "eqdst"));

        CJProduct.setProperty("system_directory", "eqdst");
        CoreDatabaseServer.openForServer();
        session = CoreDataSession.open();
        try
        {
            for (String name : new String[]{"vav1", "vav2"})
            {
                CoreNode vav = session.getExpectedNode("$geo/site/" + name);
                // The equipment's name is the message, so a failure tells which of the two broke.
                assertEquals(name, "/defs/equipment/vavprog", vav.getAttribute(CoreNode.DEFINITION));
                assertEquals(name, "2:3 5:4", vav.evalToNode("zone_temp/object_identifier").getValueString() + " "
                        + vav.evalToNode("damper/object_identifier").getValueString());
            }
            // The equipment file must travel with the library, not only the nodes that name it.
            assertTrue(new File(Core.getSystemDirectory(), "programs/vavprog.equipment").isFile());
        }
        finally
        {
            session.close();
        }
    }
}
