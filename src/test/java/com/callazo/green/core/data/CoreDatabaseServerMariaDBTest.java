package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * A new system on MariaDB through the MySQL bridge: createSystem, then openForServer.
 * It needs a server on loopback with the user svweb (password svweb) owning the databases
 * coretest_core, coretest_trend, coretest_event and coretest_audit; the port is the system
 * property core.test.mariadb.port (3306 by default). Without one the test is skipped.
 */
public class CoreDatabaseServerMariaDBTest
{
    /** The bridge's connect strings use the jdbc:mysql: scheme, which MariaDB drivers from 3.0 take only with this option. */
    private static final String OPTIONS = "?permitMysqlScheme";
    private static final String HOST = "jdbc:mysql://127.0.0.1:" + System.getProperty("core.test.mariadb.port", "3306") + "/";

    @After
    public void closeDatabase()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void createSystemThenOpenForServer() throws Exception
    {
        Assume.assumeTrue("no MariaDB server on " + HOST, reachable());
        CoreTestInstalls.get();
        DBInfo.Set set = new DBInfo.Set();
        set.coreDb = info("coretest_core");
        set.trendDb = info("coretest_trend");
        set.eventDb = info("coretest_event");
        set.auditDb = info("coretest_audit");
        CoreDatabaseServer.createSystem("mariasys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), set);

        CJProduct.setProperty("system_directory", "mariasys");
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
        return new DBInfo("MySQL", HOST + database + OPTIONS, "org.mariadb.jdbc.Driver", "svweb", "svweb");
    }

    private static boolean reachable()
    {
        Properties props = new Properties();
        props.setProperty("user", "svweb");
        props.setProperty("password", "svweb");
        props.setProperty("connectTimeout", "2");
        try (Connection ignored = DriverManager.getConnection(HOST + "coretest_core" + OPTIONS, props))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
