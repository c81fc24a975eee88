package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.EquipmentFiles;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.ProxySourceTree;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertFalse;

/**
 * A custom view (a user-defined source tree, as EveryKind makes one) without rules, into which an
 * equipment is added under another, both of a control program of one block (EquipmentFiles).
 */
public class RuleManagerTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("rulesys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "rulesys");
        CoreDatabaseServer.openForServer();
        EquipmentFiles.write("boxprog", "flow", "m$mbav", "2:1");
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void linkWithoutRulesIsNotASourceChildWithRules() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode view = TreeType.getNextAvailableUserDefinableSourceTree(session);
            new ProxySourceTree().createViewAttributes(view, view.getTreeType(), "Airflow");
            CoreNode template = session.getExpectedNode("/defs/master/bacnet/new_equipment");
            CoreEquipmentNode ahu = (CoreEquipmentNode) template.clone(session.getExpectedNode("/trees/geographic"), "ahu");
            CoreEquipmentNode vav = (CoreEquipmentNode) template.clone(session.getExpectedNode("/trees/geographic"), "vav");
            ahu.setDefinition("boxprog");
            vav.setDefinition("boxprog");
            ahu.assignToSource(view);
            new RuleManager(view).addEquipmentToSourceTree(ahu, vav);
            session.commit();
            assertFalse(RuleManager.isSourceChildWithRules(vav.findInTree(view.getTreeType())));
        }
        finally
        {
            session.close();
        }
    }
}
