package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.database.CoreDB;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A new system on PostgreSQL through the PostgreSQL bridge: createSystem, then openForServer.
 * It needs a server on loopback with the user svweb (password svweb) owning the databases
 * coretest_core, coretest_trend, coretest_event and coretest_audit; the port is the system
 * property core.test.postgresql.port (5432 by default). Without one the test is skipped.
 */
public class CoreDatabaseServerPostgreSQLTest
{
    /**
     * The port is read once, at class load; every connect string is this prefix plus a database
     * name.
     */
    private static final String HOST = "jdbc:postgresql://127.0.0.1:" + System.getProperty("core.test.postgresql.port", "5432") + "/";

    @After
    public void closeDatabase()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void createSystemThenOpenForServer() throws Exception
    {
        // A missing server skips the test rather than failing it; only coretest_core is probed.
        Assume.assumeTrue("no PostgreSQL server on " + HOST, reachable());
        // get() sets CJProduct.xmlfilesDir, which createSystem's file argument reads.
        CoreTestInstalls.get();
        DBInfo.Set set = new DBInfo.Set();
        set.coreDb = info("coretest_core");
        set.trendDb = info("coretest_trend");
        set.eventDb = info("coretest_event");
        set.auditDb = info("coretest_audit");
        CoreDatabaseServer.createSystem("pgsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), set);

        // openForServer opens the system named here, so it must be the one just created.
        CJProduct.setProperty("system_directory", "pgsys");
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

    private static DBInfo info(String database)
    {
        return new DBInfo("PostgreSQL", HOST + database, "org.postgresql.Driver", "svweb", "svweb");
    }

    private static boolean reachable()
    {
        Properties props = new Properties();
        props.setProperty("user", "svweb");
        props.setProperty("password", "svweb");
        // The PostgreSQL driver reads connectTimeout in seconds, so a missing server is given up
        // on quickly.
        props.setProperty("connectTimeout", "2");
        try (Connection ignored = DriverManager.getConnection(HOST + "coretest_core", props))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void lockOfAnotherServerRefusesTheOpen() throws Exception
    {
        Assume.assumeTrue("no PostgreSQL server on " + HOST, reachable());
        CoreTestInstalls.get();
        DBInfo.Set set = new DBInfo.Set();
        set.coreDb = info("coretest_core");
        set.trendDb = info("coretest_trend");
        set.eventDb = info("coretest_event");
        set.auditDb = info("coretest_audit");
        CoreDatabaseServer.createSystem("pglock", new File(CJProduct.xmlfilesDir, "renewdb.xml"), set);
        CJProduct.setProperty("system_directory", "pglock");

        // another server's lock row, left as after an abnormal shutdown
        CoreDB other = new CoreDB();
        other.open(info("coretest_core"), false);
        // The lock row carries the runmode FIELDCOMM, which the refusal message must name.
        other.lock("FIELDCOMM", "pglock");
        other.close();

        try
        {
            CoreDatabaseServer.openForServer();
            fail("a locked system was opened");
        }
        catch (CoreDatabaseException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("FIELDCOMM"));
            // A refused open leaves no database available, so the @After close is skipped.
            assertFalse(CoreDatabaseServer.isDatabaseAvailable());
        }

        // the override resets the lock and takes it for this server
        System.setProperty("override.db.lock", "");
        // The override is cleared in finally, so it cannot leak into other tests in this JVM.
        try
        {
            CoreDatabaseServer.openForServer();
        }
        finally
        {
            System.clearProperty("override.db.lock");
        }
        // WEBSERVER is the runmode CoreTestInstalls passes to startCoreForJUnit.
        assertEquals("WEBSERVER", CoreDatabaseServer.getCoreDB().getLock().getRunmode());
        CoreDatabaseServer.close();
        // Closing releases the lock: a fresh connection to the core database finds none.
        assertFalse(lockedAfterClose());
    }

    private static boolean lockedAfterClose() throws Exception
    {
        CoreDB db = new CoreDB();
        db.open(info("coretest_core"), true);
        try
        {
            return db.getLock() != null;
        }
        finally
        {
            db.close();
        }
    }
}
