package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.column.DateColumn;
import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * An add-on's external database on embedded HSQLDB 1.8: connection info stored and read back,
 * an upgrade that creates tables with a foreign key, inserts, selects with a sub-query, a later
 * upgrade that adds a column, and rollback of a failing update.
 */
public class XDatabaseHsqldbTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final List<OrderByExpression> NO_ORDER = Collections.emptyList();

    /** Points the connection at a new database of the given name. */
    protected void configure(DatabaseConnectionInfo info, String name) throws Exception {
        // Overridden by the PostgreSQL test. The name gives each test its own HSQLDB file under
        // the temporary folder, so tests share no rows.
        info.setURL("jdbc:hsqldb:file:" + new File(folder.getRoot(), name).getPath());
        info.setUser("sa");
        info.setPassword("");
    }

    private DatabaseConnectionInfo connect(String name) throws Exception {
        // Each connection gets a fresh directory, so no connection info saved by an earlier test
        // can be found. The canRead check below depends on that.
        System.setProperty("xdatabase.dir", folder.newFolder().getPath());
        XDatabase xdb = XDatabase.createXDatabase();
        DatabaseConnectionInfo info = xdb.newDatabaseConnectionInfo();
        configure(info, name);
        assertFalse(xdb.canReadDatabaseConnectionInfo("addon://energy"));
        xdb.saveDatabaseConnectionInfo("addon://energy", info);
        assertTrue(xdb.canReadDatabaseConnectionInfo("addon://energy"));
        // Reading through a new XDatabase shows the info comes back from what was saved, not only
        // from the first instance.
        DatabaseConnectionInfo back = XDatabase.createXDatabase().readDatabaseConnectionInfo("addon://energy");
        assertEquals(info.getURL(), back.getURL());
        assertEquals(info.getUser(), back.getUser());
        return back;
    }

    @Test
    public void createInsertSelectUpgrade() throws Exception {
        DatabaseConnectionInfo info = connect("energy");
        // upgrade 1: meters and their readings, readings.meter referencing meters.id
        info.upgrade(da -> {
            IntColumn id = da.column("meters", "id", IntColumn.class);
            StringColumn name = da.column("meters", "name", StringColumn.class);
            IntColumn meter = da.column("readings", "meter", IntColumn.class);
            DateColumn at = da.column("readings", "at", DateColumn.class);
            FloatColumn kwh = da.column("readings", "kwh", FloatColumn.class);
            da.createTable(1, id, name);
            da.createTable(0, meter, at, kwh);
            da.addForeignKey(da.foreignKey(meter).references(id));
        });
        // Meter 1 has readings at t and at t + 3600000 ms (one hour later); meter 2 has one
        // reading at t. The queries below pick among these.
        Date t = new Date(1765000000000L);
        info.update(da -> {
            IntColumn id = da.column("meters", "id", IntColumn.class);
            StringColumn name = da.column("meters", "name", StringColumn.class);
            IntColumn meter = da.column("readings", "meter", IntColumn.class);
            DateColumn at = da.column("readings", "at", DateColumn.class);
            FloatColumn kwh = da.column("readings", "kwh", FloatColumn.class);
            // This name holds a semicolon and SQL words. The second query expects it back exactly
            // as written, and later steps expect the table to still be there.
            da.insert("meters", id.set(1), name.set("Hall; DROP TABLE meters"));
            da.insert("meters", id.set(2), name.set("Lab"));
            da.insert("readings", meter.set(1), at.set(t), kwh.set(10.5));
            da.insert("readings", meter.set(1), at.set(new Date(t.getTime() + 3600000)), kwh.set(12.0));
            da.insert("readings", meter.set(2), at.set(t), kwh.set(3.0));
        });
        // Each select appends to rows, so row 0 comes from the first query, row 1 from the second
        // and row 2 from the third.
        List<Object[]> rows = new ArrayList<>();
        info.update(da -> {
            IntColumn id = da.column("meters", "id", IntColumn.class);
            StringColumn name = da.column("meters", "name", StringColumn.class);
            IntColumn meter = da.column("readings", "meter", IntColumn.class);
            DateColumn at = da.column("readings", "at", DateColumn.class);
            FloatColumn kwh = da.column("readings", "kwh", FloatColumn.class);
            // readings of the meter named 'hall...' (any case), through a sub-query, after t, newest first
            rows.addAll(da.select(meter.in(da.subQuery(id, name.eqIgnoreCase("HALL; drop table METERS"))).and(at.after(t)),
                    Collections.singletonList(at.desc()), kwh, meter));
            // meters with any reading above 11: sub-query in an IN
            rows.addAll(da.select(id.in(da.subQuery(meter, kwh.gt(11))), NO_ORDER, name));
            // arithmetic and a comparison with a sub-query's single value
            rows.addAll(da.select(kwh.plus(1).gte(da.subQuery(kwh, meter.eq(2).and(at.eq(t)))).and(meter.eq(2)), NO_ORDER, kwh));
        });
        // First query: after(t) is strict, so only meter 1's reading at t + 1 h, 12.0, matches.
        // Second: only meter 1 has kwh above 11, giving its name. Third: 3.0 + 1 >= 3.0 holds for
        // meter 2's single reading.
        assertEquals(3, rows.size());
        assertEquals(12.0, ((Number) rows.get(0)[0]).doubleValue(), 0);
        assertEquals(1, ((Number) rows.get(0)[1]).intValue());
        assertEquals("Hall; DROP TABLE meters", rows.get(1)[0]);
        assertEquals(3.0, ((Number) rows.get(2)[0]).doubleValue(), 0);

        // upgrade 2 adds a column; the old rows get NULL there, an update fills it
        info.upgrade(da -> {
            assertTrue(da.tableExists("meters"));
            da.addColumn(da.column("meters", "site", StringColumn.class));
        });
        info.update(da -> {
            StringColumn site = da.column("meters", "site", StringColumn.class);
            IntColumn id = da.column("meters", "id", IntColumn.class);
            // Both old rows have NULL in the new column. The update then touches exactly one row,
            // id 2.
            assertEquals(2, da.select(site.isNull(), NO_ORDER, id).size());
            assertEquals(1, da.update("meters", id.eq(2), site.set("North")));
            assertEquals(Arrays.asList(2), Arrays.asList(((Number) da.select(site.eq("North"), NO_ORDER, id).get(0)[0]).intValue()));
        });
    }

    @Test
    public void foreignKeyRefusesAnOrphanAndTheUpdateRollsBack() throws Exception {
        DatabaseConnectionInfo info = connect("orphans");
        info.upgrade(da -> {
            IntColumn id = da.column("meters", "id", IntColumn.class);
            IntColumn meter = da.column("readings", "meter", IntColumn.class);
            da.createTable(1, id);
            da.createTable(0, meter);
            da.addForeignKey(da.foreignKey(meter).references(id));
        });
        // Both inserts run in one update. The orphan reading fails it, and the meter row inserted
        // first must be rolled back with it.
        try {
            info.update(da -> {
                da.insert("meters", da.column("meters", "id", IntColumn.class).set(1));
                da.insert("readings", da.column("readings", "meter", IntColumn.class).set(99));
            });
            fail("a reading of no meter was stored");
        } catch (DatabaseException expected) {
        }
        // A null condition selects every row, so 0 meters shows the rollback.
        info.update(da -> assertEquals(0, da.select(null, NO_ORDER, da.column("meters", "id", IntColumn.class)).size()));
    }

    @Test
    public void failedUpgradeIsReportedAndItsRowsRolledBack() throws Exception {
        // HSQLDB 1.8 commits table changes at once, so only the rows show the rollback
        DatabaseConnectionInfo info = connect("failed");
        info.upgrade(da -> da.createTable(1, da.column("t", "id", IntColumn.class)));
        try {
            info.upgrade(da -> {
                da.insert("t", da.column("t", "id", IntColumn.class).set(7));
                throw new IllegalStateException("half way");
            });
            fail();
        } catch (UpgradeException expected) {
            // UpgradeException wraps the exception the upgrade threw.
            assertEquals("half way", expected.getCause().getMessage());
        }
        // The row inserted before the throw must be gone.
        info.update(da -> assertTrue(da.select(null, NO_ORDER, da.column("t", "id", IntColumn.class)).isEmpty()));
    }
}
