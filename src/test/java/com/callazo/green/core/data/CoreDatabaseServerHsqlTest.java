package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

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
}
