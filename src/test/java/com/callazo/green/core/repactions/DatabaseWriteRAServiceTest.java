package com.callazo.green.core.repactions;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database write action (service.databasewritera) inserts an alarm into a table of the
 * operator's own database, here PostgreSQL on loopback: the database svc_ra owned by svweb
 * (password svweb), port core.test.postgresql.port (5432 by default); without it the test is
 * skipped. The action's item is refused without a licence and the action is started behind that
 * gate.
 */
public class DatabaseWriteRAServiceTest
{
    /**
     * The port comes from core.test.postgresql.port and is 5432 when the property is unset.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:" + System.getProperty("core.test.postgresql.port", "5432") + "/svc_ra";
    private static boolean started;

    @BeforeClass
    public static void startServices() throws Exception
    {
        // A failed assumption marks the class as skipped rather than failed when no database
        // answers.
        Assume.assumeTrue("no PostgreSQL database at " + URL, reachable());
        try (Connection conn = DriverManager.getConnection(URL, "svweb", "svweb"); Statement stmt = conn.createStatement())
        {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS WRITE_DB_RA (EVENT_TIME_ TIMESTAMP, SOURCE_PATH_ VARCHAR(512), "
                               + "DISPLAY_NAME_ VARCHAR(512), EVENT_STATE_ VARCHAR(64), RA_TEXT_ VARCHAR(1024))");
            // The table survives between runs, so it is emptied here and the test's single row can
            // only come from this run.
            stmt.executeUpdate("DELETE FROM WRITE_DB_RA");
        }
        ServiceTestSystems.open("dbwritesys");
        started = true;
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        // A null return means the runmode item refused to start without a licence.
        assertNull("started without a licence", RunmodeItems.startService("service.databasewritera"));
        RunmodeItems.startBehindGate("service.databasewritera");
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("dbCustom", "true");
        parameters.put("dbConnectString", URL);
        parameters.put("dbLogin", "svweb");
        // the alarm actions page keeps the password in its stored (encoded) form
        parameters.put("dbPasswd", CJIO.encode("svweb"));
        // The five $...$ fields are filled from the alarm and match the five columns in order.
        parameters.put("dbInsert", "Insert into WRITE_DB_RA (EVENT_TIME_, SOURCE_PATH_, DISPLAY_NAME_, EVENT_STATE_, RA_TEXT_) "
                                   + "values ($Generation_Time$, $Reference_Path$, $Location_Path$, $To_State$, $Report_Text$);");
        RANotifications.add("/trees/geographic", "DatabaseWriteRA", "$short_text$", parameters);
    }

    private static boolean reachable()
    {
        try (Connection conn = DriverManager.getConnection(URL, "svweb", "svweb"))
        {
            // Only opening the connection matters; the try closes it again.
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        if (!started)
            return;
        RunmodeItems.stopService("service.databasewritera");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
    }

    @Test
    public void alarmIsInsertedIntoTheOperatorsDatabase() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Cooling tower 1 vibration", "erin");
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());

        try (Connection conn = DriverManager.getConnection(URL, "svweb", "svweb"); Statement stmt = conn.createStatement();
             ResultSet rows = stmt.executeQuery("SELECT EVENT_TIME_, EVENT_STATE_, RA_TEXT_ FROM WRITE_DB_RA"))
        {
            assertTrue(rows.next());
            assertNotNull(rows.getTimestamp(1));
            assertEquals("NORMAL", rows.getString(2));
            // startsWith is used because the text goes on past the forced-normal phrase.
            assertTrue(rows.getString(3), rows.getString(3).startsWith("Alarm was forced to NORMAL by operator erin"));
            // Exactly one row: one alarm launches one insert.
            assertTrue(!rows.next());
        }
    }
}
