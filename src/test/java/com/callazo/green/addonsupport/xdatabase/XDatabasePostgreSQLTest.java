package com.callazo.green.addonsupport.xdatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;

/**
 * The same add-on database jobs on PostgreSQL. It needs a server on loopback with the user svweb
 * (password svweb) owning the database xdbtest; the port is the system property
 * xdatabase.test.postgresql.port (5432 by default). Without one the tests are skipped.
 */
public class XDatabasePostgreSQLTest extends XDatabaseHsqldbTest {
    private static final String URL = "jdbc:postgresql://127.0.0.1:" + System.getProperty("xdatabase.test.postgresql.port", "5432") + "/xdbtest";

    @Override
    protected void configure(DatabaseConnectionInfo info, String name) throws Exception {
        // All test methods share the database xdbtest, so tables left by an earlier test are
        // dropped first. CASCADE also removes the foreign key between readings and meters.
        try (Connection c = DriverManager.getConnection(URL, "svweb", "svweb"); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS readings, meters, t CASCADE");
        } catch (java.sql.SQLException e) {
            // Without a reachable server the test is skipped instead of failing.
            Assume.assumeNoException("no PostgreSQL database on " + URL, e);
        }
        info.setURL(URL);
        info.setUser("svweb");
        info.setPassword("svweb");
    }
}
