package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
