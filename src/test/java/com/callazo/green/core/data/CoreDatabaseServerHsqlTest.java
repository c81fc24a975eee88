package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A new system on embedded HSQLDB 1.8: createSystem builds it from the shipped structure.xml and
 * renewdb.xml, and openForServer opens it again with its version checked and its locks taken.
 */
public class CoreDatabaseServerHsqlTest
{
    @After
    public void closeDatabase()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void createSystemThenOpenForServer() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("hsqlsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        assertTrue(new File(CJProduct.webrootDir, "hsqlsys/db.properties").isFile());

        CJProduct.setProperty("system_directory", "hsqlsys");
        CoreDatabaseServer.openForServer();
        assertEquals(CJProduct.getServerRevision() + "." + CJProduct.getIntProperty("database.subversion"), CoreDatabaseServer.getDbVersion());
        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertEquals("site", session.getExpectedNode("$geo/site").getReferenceName());
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void theOnlySystemIsOpenedWhenNoneIsNamed() throws Exception
    {
        CoreTestInstalls.get();
        File webroot = CJProduct.webrootDir;
        // a webroot of its own, with one system in it
        CJProduct.webrootDir = new File(webroot.getParentFile(), "onewebroot");
        CJProduct.webrootDir.mkdirs();
        try
        {
            CoreDatabaseServer.createSystem("onlysys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
            // blank, as the shipped core.properties has it
            CJProduct.setProperty("system_directory", "");
            CoreDatabaseServer.openForServer();
            assertEquals("onlysys", Core.getSystemDirectory().getName());
        }
        finally
        {
            closeDatabase();
            CJProduct.webrootDir = webroot;
        }
    }

    @Test
    public void reopeningWithTheSameBuildAddsNoHistory() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("samebuildsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "samebuildsys");
        for (int i = 0; i < 2; i++)
        {
            // the history is written at most once a second
            Thread.sleep(1100);
            closeDatabase();
            CoreDatabaseServer.openForServer();
        }
        // "Create New" alone
        assertEquals(1, CoreDatabaseServer.getCoreDB().selectAllHistoryEntries().size());
    }

    @Test
    public void databaseOfANewerReleaseIsRefused() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("newsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "newsys");
        String subversion = CJProduct.getProperty("database.subversion");
        // this code is one database subversion older than the system
        CJProduct.setProperty("database.subversion", String.valueOf(Integer.parseInt(subversion) - 1));
        try
        {
            CoreDatabaseServer.openForServer();
            fail("a system of a newer release was opened");
        }
        catch (CoreDatabaseException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("newer release"));
            assertFalse(CoreDatabaseServer.isDatabaseAvailable());
        }
        finally
        {
            CJProduct.setProperty("database.subversion", subversion);
        }
    }

    @Test
    public void emptyDatabaseIsRefused() throws Exception
    {
        CoreTestInstalls.get();
        // the four databases of a system with their tables and version, but no data
        new File(CJProduct.webrootDir, "emptysys").mkdirs();
        DBInfo.Set set = CoreTestInstalls.hsqlSet();
        for (DBInfo info : new DBInfo[]{set.coreDb, set.trendDb, set.eventDb, set.auditDb})
            info.setSystemDir("emptysys");
        new CoreDB().create(set.coreDb);
        new TrendDB().create(set.trendDb);
        new EventDB().create(set.eventDb);
        new AuditDB().create(set.auditDb);
        CoreDatabaseServer.open("emptysys", false, true, CoreDatabaseServer.TOOLS_MODE, set);
        CoreDatabaseServer.setCurrentDbVersion();
        CoreDatabaseServer.close();

        CJProduct.setProperty("system_directory", "emptysys");
        try
        {
            CoreDatabaseServer.openForServer();
            fail("an empty system was opened");
        }
        catch (CoreDatabaseException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("is empty"));
            assertFalse(CoreDatabaseServer.isDatabaseAvailable());
        }
    }
}
