package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.ServiceUserSession;

import org.junit.After;
import org.junit.Test;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A system at database version 11.0 upgraded in place to the shipped 11.1 by the step in
 * xmlfiles/upgrade/upgrade_sr11_0_1.xml.
 */
public class UpgradeUtilityStepTest
{
    @After
    public void closeDatabase()
    {
        // Both tests leave the system open; the check stops a test that failed before opening from
        // throwing again here.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void upgradesAnOlderSystemInPlace() throws Exception
    {
        createOldSystem("oldsys");

        final List<String> messages = new ArrayList<String>();
        UpgradeUtility.upgradeSystemInPlace("oldsys", new ServiceUserSession("UpgradeTest"), new Reporter(messages));

        // This message comes from the display-depth step, so its presence shows the step ran.
        assertTrue(messages.toString(), messages.contains("Setting the node display depth"));
        // The version reads revision.subversion, moved on from the ".0" that createOldSystem
        // leaves.
        assertEquals(CJProduct.getServerRevision() + "." + CJProduct.getIntProperty("database.subversion"),
                     CoreDatabaseServer.openAndGetDbVersion("oldsys"));
        // upgradeSystemInPlace leaves the upgraded system open
        CoreDataSession session = CoreDataSession.open();
        // 3, where createOldSystem set 0, so the step rewrote the value.
        assertEquals("3", session.getExpectedNode("/trees/config/system/uisettings/nodedisplaydepth").getValueString());
        session.close();
    }

    @Test
    public void serverOpenUpgradesAnOlderSubversion() throws Exception
    {
        createOldSystem("autosys");
        // Points openForServer at the old system.
        CJProduct.setProperty("system_directory", "autosys");
        CoreDatabaseServer.openForServer();

        // The open alone has upgraded the old subversion.
        assertEquals(CJProduct.getServerRevision() + "." + CJProduct.getIntProperty("database.subversion"),
                     CoreDatabaseServer.getDbVersion());
        CoreDataSession session = CoreDataSession.open();
        assertEquals("3", session.getExpectedNode("/trees/config/system/uisettings/nodedisplaydepth").getValueString());
        session.close();
    }

    /** A new system made into one of database version 11.0: that version, and the unset display depth of its skeleton. */
    private static void createOldSystem(String name) throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem(name, new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // Opened in upgrade mode, so the root is written only by the commit below.
        CoreDatabaseServer.open(name, false, true, CoreDatabaseServer.UPGRADE_MODE);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        // 0 is the unset depth the step is expected to change to 3.
        session.getExpectedNode("/trees/config/system/uisettings/nodedisplaydepth").setValueString("0");
        session.commit();
        session.close();
        CoreDataSession.getRootSession().commitRootToDB();   // upgrade mode writes the root only when asked
        // Subversion 0 marks the system as older than the shipped database subversion.
        CoreDatabaseServer.setDbVersion(CJProduct.getServerRevision(), 0, CJProduct.getVersion());
        // Closed, so the check below reopens the system and reads the version stored on disk.
        CoreDatabaseServer.close();
        assertEquals(CJProduct.getServerRevision() + ".0", CoreDatabaseServer.openAndGetDbVersion(name));
    }

    /** Keeps the upgrade's messages (the schedule-category upgrade's test reports to it too). */
    public static class Reporter implements UpgradeProgressReporter
    {
        private final List<String> messages;

        public Reporter(List<String> messages)
        {
            this.messages = messages;
        }

        public void reportMessage(String msg)
        {
            // Trimmed, so the contains check in the test matches the bare message text.
            messages.add(msg.trim());
        }

        public void reportMessage(String msg, Color color)
        {
            // The colour is dropped; only the text is kept.
            messages.add(msg.trim());
        }

        public void beginUpgrade(String fromVersion, String toVersion)
        {
        }

        public void endUpgrade()
        {
        }

        public void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion)
        {
        }

        public void endVersionUpgrade()
        {
        }

        public void beginImportData()
        {
        }

        public void endImportData()
        {
        }

        public void reportStateChange(int state)
        {
        }

        public void reportProgress()
        {
        }

        public boolean hasCancelled()
        {
            // Never cancels, so the upgrade always runs to its end.
            return false;
        }

        public void operationHasBeenCanceled()
        {
        }
    }
}
