/*
 * Reads and writes the alarm/event store: event rows, their text rows, reporting-action rows and
 * their text rows, plus a free-form WRITE_DB_RA table. All SQL is built as literal strings and run
 * through the inherited bridge. Inserts lay out values in the same column order that the select
 * helpers read back by position, and long text is split into numbered rows that loadRecordText and
 * loadReportingActionText join again. Deletes first collect record IDs under a row limit, then
 * remove them in batches of 100 and commit after each batch. Most public methods catch a failure,
 * rerun themselves if reestablishConnectionIfNeeded returns true, and otherwise call notifyUser
 * and rethrow; two inner classes copy the tables during replication.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.database.DatabaseDefinition.ColumnDefinition;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.EventReplicationConsumer;
import com.callazo.green.core.database.replicate.EventReplicationProducer;
import com.callazo.green.core.event.AlarmData;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.RunCondition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains methods that interact directly with the alarm/events
 * database.
 */

public class EventDB extends BaseDB {
    /**
     * Each trace flag gates its own output: verbose gates the per-query timing and entry/exit
     * messages, general gates error logging on failures, and on gates errors in the private select
     * helpers.
     */
    private static final CJTrace trace = new CJTrace(EventDB.class);

    /**
     * Marker stored in STATUS_TEXT_, CONFIG_TEXT_ or OUTPUT_TEXT_ when the real text is longer
     * than bridge.getMaxStringLength(). The full text then lives in REPORTING_ACTION_TEXT.
     * getRAFromResultSet and the replication code compare column values against this exact string
     * to know they must fetch the full text.
     */
    private static final String LONG_TEXT_PLACEHOLDER = "<extended>";
    /**
     * Batch size for the ID lists that processEventRecords and deleteEventsAndRAs put into a
     * single IN clause. deleteEventsInList slices by the literal 100 instead of this constant, so
     * changing one does not change the other.
     */
    private static final int MAX_RECORDS_PER_QUERY = 100;
    /**
     * The position of each name is a contract shared by three places: the value order built in
     * insertEventRecord, the column indexes read in getRecordFromResultSet (1 to 38), and every
     * SELECT that prefixes this list. It holds 28 named columns plus LEVEL1 to LEVEL10. A new
     * column must be added to all three in the same place. The trailing space after LEVEL10 keeps
     * a following " FROM" or "From" token separate.
     */
    private static final String eventAttributeList =
          " RECORD_ID_,"+
          " RECORD_TYPE_,"+
          " EQUIPMENT_DBID_,"+
          " SOURCE_PATH_,"+
          " DEVICE_,"+
          " OBJECT_,"+
          " INCIDENT_START_RECORD_ID_,"+
          " INCIDENT_END_RECORD_ID_,"+
          " SHORT_TEXT_,"+
          " EVENT_TYPE_,"+
          " FROM_STATE_,"+
          " TO_STATE_,"+
          " CRITICAL_,"+
          " GENERATION_TIME_,"+
          " GENERATION_OPERATOR_DBID_,"+
          " RECEIPT_TIME_,"+
          " RETURN_EXPECTED_,"+
          " RETURN_TIME_,"+
          " ACK_REQUIRED_,"+
          " ACK_TIME_,"+
          " ACK_OPERATOR_DBID_,"+
          " FIELD_ACK_REQUIRED_,"+
          " FIELD_ACK_PENDING_,"+
          " TEMPLATE_,"+
          " CATEGORY_,"+
          " PROCESS_ID_,"+
          " INCIDENT_CLOSED_TIME_,"+
          " TODO_SORT_,"+
          " LEVEL1,"+
          " LEVEL2,"+
          " LEVEL3,"+
          " LEVEL4,"+
          " LEVEL5,"+
          " LEVEL6,"+
          " LEVEL7,"+
          " LEVEL8,"+
          " LEVEL9,"+
          " LEVEL10 ";
    /**
     * The order matches the values appended in addRARecord and the positions read in
     * getRAFromResultSet. It is also the order of the reportingActionTableDefinition columns,
     * whose 0-based positions 0, 5, 8 and 9 (RECORD_ID_, STATUS_TEXT_, CONFIG_TEXT_, OUTPUT_TEXT_)
     * are hard-coded in the replication classes. Reordering here or there breaks those indexes.
     */
    private static final String raAttributeList =
          " RECORD_ID_,"+
          " TYPE_,"+
          " TEMPLATE_NAME_,"+
          " EVENT_RECORD_ID_, " +
          " STATUS_CODE_,"+
          " STATUS_TEXT_,"+
          " TIME_START_,"+
          " TIME_END_,"+
          " CONFIG_TEXT_,"+
          " OUTPUT_TEXT_,"+
          " LOCATION_DBID_,"+
          " RUN_CONDITION_";

   /**
    * View codes compared with EventFilter.getViewType() in appendFilterCondition and
    * appendOrderByClause. VIEW_ALL_DATE matches neither branch, so it adds no view condition and
    * orders by RECORD_ID_ alone.
    */
   public static final int VIEW_ALL_DATE = 0;
   public static final int VIEW_TO_DO = 1;
   public static final int VIEW_INCIDENT = 2;

    /**
     * Built once in the static block and shared by every instance. The replication inner classes
     * compare table definitions by reference (==) against these fields to pick special handling,
     * so callers must pass these exact objects.
     */
    public static final TableDefinition eventRecordTableDefinition;
    public static final TableDefinition eventRecordTextTableDefinition;
    public static final TableDefinition reportingActionTableDefinition;
    public static final TableDefinition reportingActionTextTableDefinition;
    public static final TableDefinition writeDbRaTableDefinition;

    /**
     * Scratch start time for the verbose timing messages. A method writes it just before a query
     * and reads it right after; nothing else depends on it.
     */
    private long timing = 0L;

    static {
        // The second constructor argument is true only for RECORD_ID_ here, and for RECORD_ID_,
        // TEXT_NAME_ and SEQUENCE_NO_ in the two text tables, the columns that identify a row. The
        // widths given here are matched by cuts in the insert code.
        eventRecordTableDefinition = new TableDefinition("EVENT_RECORD");
        eventRecordTableDefinition.addColumn(new ColumnDefinition("RECORD_ID_", true, BaseDB.LONG, -1, false));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("RECORD_TYPE_", false, BaseDB.SHORT, -1, true));
        // The width of 125 pairs with CJIO.cutStringToLength(record.getSourcePath(), 125) in
        // insertEventRecord.
        eventRecordTableDefinition.addColumn(new ColumnDefinition("SOURCE_PATH_", false, BaseDB.STRING, 125, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("EQUIPMENT_DBID_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("DEVICE_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("OBJECT_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("INCIDENT_START_RECORD_ID_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("INCIDENT_END_RECORD_ID_", false, BaseDB.LONG, -1, true));
        // The width of 150 pairs with escapeDbString(shortText, 150) in insertEventRecord.
        eventRecordTableDefinition.addColumn(new ColumnDefinition("SHORT_TEXT_", false, BaseDB.STRING, 150, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("EVENT_TYPE_", false, BaseDB.SHORT, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("FROM_STATE_", false, BaseDB.SHORT, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("TO_STATE_", false, BaseDB.SHORT, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("CRITICAL_", false, BaseDB.BOOLEAN, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("GENERATION_TIME_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("GENERATION_OPERATOR_DBID_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("RECEIPT_TIME_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("RETURN_EXPECTED_", false, BaseDB.BOOLEAN, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("RETURN_TIME_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("ACK_REQUIRED_", false, BaseDB.BOOLEAN, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("ACK_TIME_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("ACK_OPERATOR_DBID_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("FIELD_ACK_REQUIRED_", false, BaseDB.BOOLEAN, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("FIELD_ACK_PENDING_", false, BaseDB.BOOLEAN, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("TEMPLATE_", false, BaseDB.STRING, 60, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("CATEGORY_", false, BaseDB.STRING, 60, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("PROCESS_ID_", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("INCIDENT_CLOSED_TIME_", false, BaseDB.LONG, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("TODO_SORT_", false, BaseDB.SHORT, -1, true));
        // LEVEL1 to LEVEL10 each hold a location dbid. Location filters pick rows where LEVELn
        // equals the location dbid, with n from CoreNodeUtility.getLevelFromTreeRoot. For example,
        // dbid 42 at level 3 yields "LEVEL3 = 42".
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL1", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL2", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL3", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL4", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL5", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL6", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL7", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL8", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL9", false, BaseDB.INTEGER, -1, true));
        eventRecordTableDefinition.addColumn(new ColumnDefinition("LEVEL10", false, BaseDB.INTEGER, -1, true));
        // These indexes back the main lookups. GENERATION_TIME_ serves isDuplicateAlarm and
        // getMaxRecordID, INCIDENT_START_RECORD_ID_ serves the incident queries and closeIncident,
        // INCIDENT_CLOSED_TIME_ serves the open/closed filters, and DEVICE_, OBJECT_ serves
        // getIncidentStartRecordID and the duplicate check.
        eventRecordTableDefinition.addExtraStmt("CREATE INDEX GTIME_IDX ON EVENT_RECORD(GENERATION_TIME_)");
        eventRecordTableDefinition.addExtraStmt("CREATE INDEX ISTARTID_IDX ON EVENT_RECORD(INCIDENT_START_RECORD_ID_)");
        eventRecordTableDefinition.addExtraStmt("CREATE INDEX ICLOSED_TIME_IDX ON EVENT_RECORD(INCIDENT_CLOSED_TIME_)");
        eventRecordTableDefinition.addExtraStmt("CREATE INDEX DEVOBJ_IDX ON EVENT_RECORD(DEVICE_, OBJECT_)");

        // Holds named text values for an event (LONG_TEXT, MESSAGE_TEXT, EVENT_VALUES). A value
        // longer than the bridge's maximum string length is stored as several rows, with
        // SEQUENCE_NO_ counting up from 0.
        eventRecordTextTableDefinition = new TableDefinition("EVENT_RECORD_TEXT");
        eventRecordTextTableDefinition.addColumn(new ColumnDefinition("RECORD_ID_", true, BaseDB.LONG, -1, false));
        eventRecordTextTableDefinition.addColumn(new ColumnDefinition("TEXT_NAME_", true, BaseDB.STRING, 20, false));
        eventRecordTextTableDefinition.addColumn(new ColumnDefinition("SEQUENCE_NO_", true, BaseDB.INTEGER, -1, false));
        eventRecordTextTableDefinition.addColumn(new ColumnDefinition("VALUE_", false, BaseDB.STRING, -1, true));
        // With ON DELETE CASCADE, removing an EVENT_RECORD row also removes its text rows. The
        // delete methods still delete text rows first, which works whether or not the constraint
        // is present.
        eventRecordTextTableDefinition.addExtraStmt("ALTER TABLE EVENT_RECORD_TEXT ADD CONSTRAINT rtxt_f_key" +
                                                               " FOREIGN KEY (RECORD_ID_) REFERENCES EVENT_RECORD(RECORD_ID_)" +
                                                               " ON DELETE CASCADE");

        // One row per reporting action. EVENT_RECORD_ID_ ties it to the event that caused it, so
        // cascading from EVENT_RECORD removes the actions of a deleted event.
        reportingActionTableDefinition = new TableDefinition("REPORTING_ACTION");
        reportingActionTableDefinition.addColumn(new ColumnDefinition("RECORD_ID_", true, BaseDB.LONG, -1, false));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("TYPE_", false, BaseDB.SHORT, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("TEMPLATE_NAME_", false, BaseDB.STRING, 40, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("EVENT_RECORD_ID_", false, BaseDB.LONG, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("STATUS_CODE_", false, BaseDB.SHORT, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("STATUS_TEXT_", false, BaseDB.STRING, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("TIME_START_", false, BaseDB.LONG, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("TIME_END_", false, BaseDB.LONG, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("CONFIG_TEXT_", false, BaseDB.STRING, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("OUTPUT_TEXT_", false, BaseDB.STRING, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("LOCATION_DBID_", false, BaseDB.INTEGER, -1, true));
        reportingActionTableDefinition.addColumn(new ColumnDefinition("RUN_CONDITION_", false, BaseDB.STRING, 250, true));
        reportingActionTableDefinition.addExtraStmt("ALTER TABLE REPORTING_ACTION ADD CONSTRAINT rpta_f_key" +
                                                                     " FOREIGN KEY (EVENT_RECORD_ID_) REFERENCES EVENT_RECORD(RECORD_ID_)" +
                                                                     " ON DELETE CASCADE");

        // Same chunked layout as EVENT_RECORD_TEXT. It holds the full STATUS_TEXT, CONFIG_TEXT and
        // OUTPUT_TEXT values whose main column contains LONG_TEXT_PLACEHOLDER.
        reportingActionTextTableDefinition = new TableDefinition("REPORTING_ACTION_TEXT");
        reportingActionTextTableDefinition.addColumn(new ColumnDefinition("RECORD_ID_", true, BaseDB.LONG, -1, false));
        reportingActionTextTableDefinition.addColumn(new ColumnDefinition("TEXT_NAME_", true, BaseDB.STRING, 20, false));
        reportingActionTextTableDefinition.addColumn(new ColumnDefinition("SEQUENCE_NO_", true, BaseDB.INTEGER, -1, false));
        reportingActionTextTableDefinition.addColumn(new ColumnDefinition("VALUE_", false, BaseDB.STRING, -1, true));
        reportingActionTextTableDefinition.addExtraStmt("ALTER TABLE REPORTING_ACTION_TEXT ADD" +
                                                                         " CONSTRAINT atxt_f_key FOREIGN KEY (RECORD_ID_)" +
                                                                         " REFERENCES REPORTING_ACTION(RECORD_ID_)" +
                                                                         " ON DELETE CASCADE");

        // Rows arrive only through the caller-supplied SQL in insertWriteDbRA. EVENT_TIME_ is a
        // TIMESTAMP, unlike the epoch-millisecond LONG time columns of the other tables.
        writeDbRaTableDefinition = new TableDefinition("WRITE_DB_RA");
        writeDbRaTableDefinition.addColumn(new ColumnDefinition("EVENT_TIME_", false, BaseDB.TIMESTAMP, -1, false));
        writeDbRaTableDefinition.addColumn(new ColumnDefinition("SOURCE_PATH_", false, BaseDB.STRING, -1, false));
        writeDbRaTableDefinition.addColumn(new ColumnDefinition("DISPLAY_NAME_", false, BaseDB.STRING, -1, false));
        writeDbRaTableDefinition.addColumn(new ColumnDefinition("EVENT_STATE_", false, BaseDB.STRING, 50, false));
        writeDbRaTableDefinition.addColumn(new ColumnDefinition("RA_TEXT_", false, BaseDB.LONGSTRING, -1, false));
        writeDbRaTableDefinition.addExtraStmt("CREATE INDEX EVTTIME_IDX ON WRITE_DB_RA (EVENT_TIME_)");
    }

    /**
     * Passes EVENT_DB to BaseDB, then registers all five definitions on the inherited
     * dbDefinition. Parent tables are added before the tables whose foreign-key statements
     * reference them.
     */
    public EventDB() {
        super(EVENT_DB);

        dbDefinition.addTable(eventRecordTableDefinition);
        dbDefinition.addTable(eventRecordTextTableDefinition);
        dbDefinition.addTable(reportingActionTableDefinition);
        dbDefinition.addTable(reportingActionTextTableDefinition);
        dbDefinition.addTable(writeDbRaTableDefinition);
    }

    /**
     * Each call returns a new inner instance that uses this EventDB's bridge and static table
     * definitions.
     */
    public EventReplicationProducer getReplicationProducer() {
        return new EventReplicationProducerImpl();
    }

    public EventReplicationConsumer getReplicationConsumer() {
        return new EventReplicationConsumerImpl();
    }

    /**
     * Runs the caller's SQL exactly as given and commits at once. Nothing is escaped or checked
     * here, so the caller owns the whole statement text.
     */
    public final void insertWriteDbRA(String insertRaSQL) throws DatabaseException {
        try {
            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                bridge.executeUpdate(insertRaSQL);
                bridge.commit();

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            catch (SQLException e) {
                // The retry pattern used across this class: when reestablishConnectionIfNeeded
                // returns true, the whole method reruns with the same arguments. When it returns
                // false, the user is notified and the SQLException is turned into a
                // DatabaseException by the bridge.
                if (reestablishConnectionIfNeeded())
                    insertWriteDbRA(insertRaSQL);
                else {
                    notifyUser(e);
                    if (trace.general)
                        trace.info("Exception with : "+insertRaSQL+" : " + e.getMessage());
                    throw bridge.convertException(e);
                }
            }
        }
        finally {
        }
    }

	/**
	 * Finds the unacknowledged alarm with the smallest receipt time in two queries. The first
	 * takes MIN(RECEIPT_TIME_) under the filters, and the second maps that time back to a
	 * RECORD_ID_. It returns null when nothing matches. catRefNames must be non-null, because
	 * isEmpty is called on it.
	 */
	public final AlarmData getOldestUnackedAlarm(long locationDbid, List catRefNames) throws DatabaseException {
        StringBuffer buff;
		// First, get the oldest receipt time of any unacked alarm
        Statement stmt = null;
        long receiptTime = 0;
        try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                // Booleans are stored as the strings '1' and '0', and an ACK_TIME_ of 0 means no
                // acknowledgement yet, the same 0-for-unset rule insertEventRecord uses for null
                // dates.
                buff = new StringBuffer("Select MIN(RECEIPT_TIME_) From EVENT_RECORD Where ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");

                // Here -1 means no location filter. Most other methods use
                // CoreNodeUtility.isGeoRoot for the same decision. For example, dbid 42 at level 3
                // adds " AND LEVEL3 = 42".
                if (locationDbid != -1) {
                    int levelValue = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
                    buff.append(" AND LEVEL").append(levelValue).append(" = ").append(locationDbid);
                }

                if (!catRefNames.isEmpty()) {
                    buff.append(" AND ");
                    // appendEventCat wraps the OR list in parentheses, so the AND before it binds
                    // to the whole category group.
                    appendEventCat(buff , catRefNames);
                }

                stmt = bridge.executeQuery(buff.toString());
				ResultSet rs = stmt.getResultSet();
				// MIN over no rows returns SQL NULL, which getLong reads as 0. receiptTime
				// therefore stays 0 and the method returns null before the second query runs.
				if (rs.next())
					receiptTime = rs.getLong(1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
			}
			finally {
                bridge.closeStatement(stmt);
			}

			if (receiptTime == 0)
				return null;

			// Next get the record ID that matches that receipt time

            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                // The second query matches on receipt time alone, without the ack, location or
                // category filters. If several rows share that millisecond, the first row the
                // database returns supplies the ID.
                buff = new StringBuffer("SELECT RECORD_ID_ FROM EVENT_RECORD WHERE RECEIPT_TIME_ = "+receiptTime);
                stmt = bridge.executeQuery(buff.toString());

				ResultSet rs = stmt.getResultSet();
				// This is reached when the row disappeared between the two queries. The
				// DatabaseException is not an SQLException, so it skips the reconnect branch and
				// reaches the caller directly.
				if (!rs.next())
					throw new DatabaseException("Record with receipt time "+receiptTime+" not found in database");
				
				AlarmData data = new AlarmData();
				data.alarmId = rs.getLong(1);
				data.receiptTime = new Date(receiptTime);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

                return data;
			}
            finally {
                bridge.closeStatement(stmt);
                
            }
		}
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return getOldestUnackedAlarm(locationDbid, catRefNames);
            else {
                notifyUser(e);
                String msg = "Exception occured when selecting oldest unacked record.";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg,e);
            }
		}
		finally {
		}
	}

    /**
     * Returns the highest RECORD_ID_, or the highest among rows with GENERATION_TIME_ equal to
     * genTime when genTime is 0 or more. For example, genTime 1000 adds " Where GENERATION_TIME_ =
     * 1000". An empty match gives SQL NULL, which is read as 0.
     */
    public final long getMaxRecordID(long genTime) throws DatabaseException {
        String sql = "Select max(RECORD_ID_) From EVENT_RECORD";
        if (genTime > -1)
            sql += " Where GENERATION_TIME_ = "+genTime;
        Statement stmt = null;
        try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
				long maxRecordID = 0;
                if (rs.next())
					maxRecordID = rs.getLong(1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

                return maxRecordID;
			}
			finally {
                bridge.closeStatement(stmt);
            }
		}
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return getMaxRecordID(genTime);
            else {
                notifyUser(e);
                String msg = "Exception occured selecting max Record Id. ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg,e);
            }
		}
		finally {
		}
    }

    /**
     * Treats a stored row as a duplicate when generation time (in milliseconds), device, object
     * and to-state all match exactly. getGenerationTime() must not be null, because its getTime()
     * is called while the SQL is built.
     */
    public boolean isDuplicateAlarm(CoreEventRecord eventRecord) throws DatabaseException{
        StringBuffer buf = new StringBuffer("Select RECORD_ID_ from EVENT_RECORD Where");
        buf.append(" GENERATION_TIME_ = ").append(eventRecord.getGenerationTime().getTime());
        buf.append(" AND DEVICE_ = ").append(eventRecord.getDevice());
        buf.append(" AND OBJECT_ = ").append(eventRecord.getObject());
        buf.append(" AND TO_STATE_ = ").append(eventRecord.getToState());
        
        try{
			Statement stmt = null;
			try{
				if (trace.verbose)
					timing = System.currentTimeMillis();

				stmt = bridge.executeQuery(buf.toString());
                ResultSet rs = stmt.getResultSet();

				if (trace.verbose)
					trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

				// A single row is enough; the IDs of the matching rows are not read.
				boolean isDuplicate = rs.next();
				
				if (trace.verbose)
					trace.info("Given alarm is "+(isDuplicate? "":"NOT ")+"a duplicate of an alarm in database.");
				
				return isDuplicate;
			}
			finally
			{
				bridge.closeStatement(stmt);
			}
		}
		catch(SQLException e)
		{
			// This has no else, but the effect is the same as elsewhere: after a successful
			// reconnect the method returns the retried result, and otherwise it falls through to
			// notify and throw.
			if (reestablishConnectionIfNeeded())
				return isDuplicateAlarm(eventRecord);

			notifyUser(e);
			String msg = "Exception occured when checking for duplicate alarms: ";
			if (trace.general)
				trace.error(msg, e);
			throw bridge.convertException(msg, e);
		}
		finally
		{				
		}
	}

    /**
     * Writes one EVENT_RECORD row as a literal INSERT, then its LONG_TEXT, MESSAGE_TEXT and
     * EVENT_VALUES text rows, all on one connection. It commits only when commitToDB is true, so
     * callers can group several inserts into one commit.
     */
    public final void insertEventRecord(CoreEventRecord record, boolean commitToDB) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering insertEventRecord(CoreEventRecord) method");
        // Boolean fields are written as quoted '1' or '0'. getRecordFromResultSet turns them back
        // into booleans by comparing getString to "1".
        String yes = "'1'";
        String no = "'0'";
        try {
            String sql = "Insert into EVENT_RECORD (" + eventAttributeList + ") values (";

            // The value order below must follow eventAttributeList exactly; the INSERT prefix is
            // added at position 0 once all values are in place.
            StringBuffer values = new StringBuffer(251);

            values.append(CJIO.numToString(record.getRecordID()));
            values.append(',');
            values.append(CJIO.numToString(record.getRecordType()));
            values.append(',');
            values.append(CJIO.numToString(record.getEquipmentDbid()));
            values.append(',');
            // The source path is cut to the 125-character column width before the
            // database-specific escaping. A null path is written as an empty quoted string.
            String sourcePathCopy = CJIO.cutStringToLength( record.getSourcePath(), 125);
            values.append('\'');
            values.append( (sourcePathCopy == null) ? "" : bridge.escapeDbSpecific(sourcePathCopy));
            values.append('\'');
            values.append(',');
            values.append(CJIO.numToString(record.getDevice()));
            values.append(',');
            values.append(CJIO.numToString(record.getObject()));
            values.append(',');
            values.append(CJIO.numToString(record.getIncidentStartRecordID()));
            values.append(',');
            values.append(CJIO.numToString(record.getIncidentEndRecordID()));
            values.append(',');
            String shortTextCopy = record.getShortText();
            // TODO: the escaping and cutting off at 150 should be in the setter
            shortTextCopy = bridge.escapeDbSpecific(escapeDbString(shortTextCopy, 150));
            values.append('\'');
            values.append((shortTextCopy==null)? "" : shortTextCopy);
            values.append('\'');
            values.append(',');
            values.append(CJIO.numToString(record.getEventType()));
            values.append(',');
            values.append(CJIO.numToString(record.getFromState()));
            values.append(',');
            values.append(CJIO.numToString(record.getToState()));
            values.append(',');
            values.append((record.getCritical() ? yes:no));
            values.append(',');
            // A null date is stored as 0. getRecordFromResultSet maps 0 back to null, so 0 is the
            // "unset" value for every time column.
            values.append(CJIO.numToString(( (record.getGenerationTime()==null) ? 0:record.getGenerationTime().getTime())));
            values.append(',');
            values.append(CJIO.numToString(record.getGenerationOperatorDbid()));
            values.append(',');
            values.append(CJIO.numToString( (record.getReceiptTime()==null) ? 0:record.getReceiptTime().getTime()));
            values.append(',');
            values.append((record.getReturnExpected() ? yes : no));
            values.append(',');
            values.append(CJIO.numToString( (record.getReturnTime()==null) ? 0:record.getReturnTime().getTime()));
            values.append(',');
            values.append((record.getAckRequired() ? yes : no));
            values.append(',');
            values.append(CJIO.numToString( (record.getAckTime()==null) ? 0:record.getAckTime().getTime()));
            values.append(',');
            values.append(CJIO.numToString(record.getAckOperatorDbid()));
            values.append(',');
            values.append((record.getFieldAckRequired() ? yes : no));
            values.append(',');
            values.append((record.getFieldAckPending() ? yes : no));
            values.append(',');
            values.append('\'');
            values.append(bridge.escapeDbSpecific(record.getTemplate()));
            values.append('\'');
            values.append(',');
            values.append('\'');
            values.append(bridge.escapeDbSpecific(record.getCategory()));
            values.append('\'');
            values.append(',');
            values.append( CJIO.numToString(record.getProcessID()) );
            values.append(',');
            values.append( CJIO.numToString(((record.getIncidentClosedTime()==null) ? 0:record.getIncidentClosedTime().getTime())) );
            values.append(',');
            values.append( CJIO.numToString (record.getToDoSort()) );
            values.append(',');
            // getLevels() must return at least ten entries, because indexes 0 to 9 are read
            // unconditionally. No comma follows the tenth value, so the closing parenthesis comes
            // straight after it.
            long[] levels = record.getLevels();
            for (int i = 0; i < 10; i++){
                values.append( CJIO.numToString(levels[i])) ;
                if  (i != 9)
                    values.append(',');
            }
            values.append(')');
            values.insert(0, sql);
            bridge.executeUpdate(values.toString());

            // The text rows are written after the main row, so the foreign key to EVENT_RECORD is
            // satisfied. insertTextHelper writes nothing for null or empty text, so absent texts
            // leave no rows.
            insertEventRecordText(record.getRecordID(), "LONG_TEXT", record.getLongText());
            insertEventRecordText(record.getRecordID(), "MESSAGE_TEXT", record.getMessageText());
            // Each byte becomes exactly two lowercase hex digits. For example, byte 10 gives "0a"
            // through the padding branch. Byte -1 gives "ff", since -1 & 0xFF is 255, and negative
            // bytes always need two digits so they skip the padding. setRecordText decodes pairs
            // in the same way.
            byte[] eventValues = record.getEventValues();
            if (eventValues != null)
            {
                StringBuffer buff = new StringBuffer(2*eventValues.length);
                for (int i = 0; i < eventValues.length; i++)
                {
                    if (eventValues[i] >= 0 && eventValues[i] < 16)
                        buff.append('0');

                    buff.append(Integer.toString(eventValues[i] & 0xFF, 16));
                }
                // An empty array produces "", which insertTextHelper skips, so no EVENT_VALUES row
                // is written for it.
                insertEventRecordText(record.getRecordID(), "EVENT_VALUES", buff.length() == 0 ? "" : buff.toString());
            }

            if (commitToDB)
                bridge.commit();

            if (trace.verbose)
                trace.info("Completed inserting record :"+record.getRecordID());
        }
        catch (SQLException e) {
            // A retry reruns the whole insert, including every text row, from the first statement.
            if (reestablishConnectionIfNeeded())
                insertEventRecord(record, commitToDB);
            else {
                notifyUser(e,"Event Record: "+record);
                String msg = "Error while inserting event record: ";
                if (trace.general)
                    trace.error(msg, e);
                if (trace.general)
                    trace.error("Failed Event Record :" + record.toString());
                throw bridge.convertException(msg, e);
            }
        }
        finally {
        }
    }

    /**
     * Finds the newest row (highest RECORD_ID_) for the same device and object. It returns that
     * row's INCIDENT_START_RECORD_ID_ only when its TO_STATE_ is non-zero, RETURN_EXPECTED_ is '1'
     * and RETURN_TIME_ is 0, and returns 0 otherwise. For example, a newest row with to-state 2,
     * return expected and no return time yields its incident start ID.
     */
    public final long getIncidentStartRecordID(CoreEventRecord record) throws DatabaseException {
        long incidentStartId = 0;
        long maxRecordId = 0;
        Statement stmt = null;
        try {
            try {
                String sql = "Select MAX(RECORD_ID_) From EVENT_RECORD Where " +
                            "DEVICE_ = " + record.getDevice() + " AND " +
                            "OBJECT_ = "+record.getObject();

                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                    maxRecordId = rs.getLong(1);

            if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally {
                bridge.closeStatement(stmt);
            }

            // MAX over no rows reads as 0, so when the device/object pair has no rows the second
            // query is skipped and 0 is returned.
            if (maxRecordId != 0) {
                try {
                    String sql = "Select TO_STATE_, RETURN_EXPECTED_, RETURN_TIME_, INCIDENT_START_RECORD_ID_ " +
                            "From EVENT_RECORD Where " +
                            "RECORD_ID_ = "+maxRecordId;

                    if (trace.verbose)
                        timing = System.currentTimeMillis();


                    stmt = bridge.executeQuery(sql);
                    ResultSet rs = stmt.getResultSet();
                    if (rs.next()) {
                        int toState = rs.getInt(1);
                        // RETURN_EXPECTED_ is read as a string and compared to "1", matching the
                        // quoted '1'/'0' values written by insertEventRecord.
                        boolean returnExpected = rs.getString(2).equals("1");
                        long returnTime = rs.getLong(3);
                        if(toState!=0)
                        {
                            if(returnExpected)
                            {
                                if(returnTime==0)
                                    incidentStartId = rs.getLong(4);        
                            }    
                        }
                    }

                    if (trace.verbose)
                        trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
                }
                finally {
                    bridge.closeStatement(stmt);
                }
            }
            return incidentStartId;
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return getIncidentStartRecordID(record);
            else {
                notifyUser(e);
                String msg = "Exception while selecting INCIDENT_START_RECORD_ID_: ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
        finally {
        }
    }

   /**
    * Loads every row that shares the given record's INCIDENT_START_RECORD_ID_, newest first, with
    * all fields and texts. The text for each row is fetched with its own query only after the main
    * statement is closed.
    */
   public final CoreEventRecord[] selectRecordsInIncident(CoreEventRecord record) throws DatabaseException {
        List aList = new ArrayList();
        CoreEventRecord aRecord;

        String sql = "Select "+ eventAttributeList + " From EVENT_RECORD Where "+
                    "INCIDENT_START_RECORD_ID_ = "+record.getIncidentStartRecordID() +
                    " ORDER BY RECORD_ID_ DESC";
        
        Statement stmt = null;
        try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					aRecord = getRecordFromResultSet(rs);
					aList.add(aRecord);
				}

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
			}
			finally {
                bridge.closeStatement(stmt);
			}

			// loadRecordText can throw DatabaseException. The second catch below handles that case
			// with the same reconnect-and-retry rule.
			for (int i = 0; i < aList.size(); i++)
				loadRecordText((CoreEventRecord) aList.get(i));
		}
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectRecordsInIncident(record);
            else {
                notifyUser(e);
                String msg = "Exception while selecting records in incident: ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
		}
		catch (DatabaseException e)
		{
            if (reestablishConnectionIfNeeded())
                return selectRecordsInIncident(record);
            else {
                notifyUser(e);
                throw e;
            }
		}
		finally {
		}

        // Returns a fresh empty array rather than null, so callers can iterate the result without
        // a null check.
        if (aList.size() == 0)
			return new CoreEventRecord[0];
		else
			return (CoreEventRecord[]) aList.toArray(new CoreEventRecord[aList.size()]);
    }

   public void ackRecord(CoreEventRecord record) throws DatabaseException {
        String[] values = new String[3];
        String[] constraints = new String[2];
        values[0] = "ACK_TIME_ = "+record.getAckTime().getTime();
        values[1] = "ACK_OPERATOR_DBID_ = "+record.getAckOperatorDbid();
        values[2] = "TODO_SORT_ = "+record.getToDoSort();
        constraints[0]="RECORD_ID_ = "+record.getRecordID();
        constraints[1] = "ACK_TIME_ = 0";
        try {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e){
            if (reestablishConnectionIfNeeded())
                ackRecord(record);
            else {
                notifyUser(e);
                throw e;
            }
        }

    }
    /**
     * Returns the count of updated rows that updateEventRecord reports: 0 when no row has this
     * RECORD_ID_, normally 1.
     */
    public int fieldAckRecord(CoreEventRecord record) throws DatabaseException{
         String[] values = new String[2];
        String[] constraints = new String[1];
        values[0] = "FIELD_ACK_PENDING_ = '0'";
        values[1] = "TODO_SORT_ = "+record.getToDoSort();
        constraints[0]="RECORD_ID_ = "+record.getRecordID();
        try {
            return updateEventRecord(values, constraints);
        }
        catch (DatabaseException e){
            if (reestablishConnectionIfNeeded()){
                return fieldAckRecord(record);
            }
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * The constraint matches on the incident start ID, so every row of the incident gets the same
     * closed time, not just the given record. getIncidentClosedTime() must not be null.
     */
    public void closeIncident(CoreEventRecord record) throws DatabaseException {
        String[] values = new String[1];
        String[] constraints = new String[1];
        values[0]="INCIDENT_CLOSED_TIME_ = "+record.getIncidentClosedTime().getTime();
        constraints[0] = "INCIDENT_START_RECORD_ID_ = "+record.getIncidentStartRecordID();
        try {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e){
            if (reestablishConnectionIfNeeded())
                closeIncident(record);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    public void recordRTNInDB(CoreEventRecord record) throws DatabaseException {
        String[] values = new String[3];
        String[] constraints = new String[1];
        values[0] = "INCIDENT_END_RECORD_ID_ = "+record.getIncidentEndRecordID();
        values[1] = "RETURN_TIME_ = "+record.getReturnTime().getTime();
        values[2] = "TODO_SORT_ = "+record.getToDoSort();
        constraints[0] = "RECORD_ID_ = "+record.getRecordID();
        try {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e){
            if (reestablishConnectionIfNeeded())
                recordRTNInDB(record);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Builds "Update EVENT_RECORD Set" plus the changes joined by commas, then WHERE plus the
     * constraints joined by AND. For example, changes {"A = 1","B = 2"} and constraints {"ID =
     * 5","T = 0"} give "...Set A = 1,B = 2 WHERE ID = 5 AND T = 0". Null or empty changes return 0
     * with no SQL. Null constraints mean no WHERE clause, so every row changes.
     */
    private int updateEventRecord(String changes[], String constraints[]) throws DatabaseException
    {
        if (trace.verbose)
            trace.info("Entering updateEventRecord(String[], String[]) method");

        StringBuffer buff = new StringBuffer("Update EVENT_RECORD Set ");
        if (changes == null || changes.length == 0)
            return 0;
       int size = changes.length;

       for(int i = 0; i < size; i++) {
            buff.append(changes[i]);
            if (i < size - 1)
                buff.append(',');
        }

        if (constraints != null)  {
            size = constraints.length;
            buff.append(" WHERE ");
            for(int i = 0; i < size; i++)
            {
                buff.append(constraints[i]);
                if (i < size - 1)
                    buff.append(" AND ");
            }
        }
        int status;
        try {
            // executeUpdateNow supplies the affected-row count returned to fieldAckRecord. The
            // commit follows straight away, and there is no retry here; the public callers do the
            // reconnect and retry.
            status= bridge.executeUpdateNow(buff.toString());
            bridge.commit();
        }
        catch (SQLException e) {
            String msg = "Exception while updating event record: ";
            if (trace.general)
                trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
        finally {
        }

        if (trace.verbose)
            trace.info("Exiting updateEventRecord(String[], String[]) method");
        return status;

    }

    /**
     * Deletes the text rows before the event row and commits both together.
     */
    public void deleteEventRecord(CoreEventRecord record) throws DatabaseException
    {
        long recordID = record.getRecordID();
        String delRecord = "Delete From EVENT_RECORD Where "+"RECORD_ID_ = "+recordID;
        String delRecordText = "Delete From EVENT_RECORD_TEXT Where "+"RECORD_ID_ = "+recordID;
        try
        {
            bridge.executeUpdate(delRecordText);
            bridge.executeUpdate(delRecord);
            bridge.commit();
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded())
                deleteEventRecord(record);
            else
            {
                notifyUser(e);
                String msg = "Exception encountered deleting a record: ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
        finally
        {
        }
    }

    /**
     * Delete all event records that pass both of the given filters.
     * Only events with receiptTimes up to the given deleteTime will be considered.
     *
     * @param locationDbid
     * @param eventCats the categories to filter the event records by.
     * @param deleteTime the receipt time of the latest event record that should be deleted.
     * @param critical true means critical events will be considered for deletion
     * @param nonCritical true means non-critical events will be considered for deletion
     * @return List of CoreEventRecord
     * @throws com.callazo.green.core.database.DatabaseException
     */
    public List deleteAllEventRecords(int locationDbid, List eventCats, int count, long deleteTime,
                                       boolean critical, boolean nonCritical) throws DatabaseException {
        // There are two paths. With no categories and the geo-root location, it selects IDs by
        // receipt time and criticality alone and deletes them in batches. Otherwise it builds a
        // constraint. For example, location 42 at level 3, critical only and category A give "
        // LEVEL3 = 42 AND CRITICAL_ = '1' AND (CATEGORY_ = 'A') AND  RECEIPT_TIME_ < t".
        try{
            if ( eventCats.isEmpty() && CoreNodeUtility.isGeoRoot(locationDbid)){
                List eventsToBeDeleted = selectAllEventsForDelete(count, deleteTime, critical, nonCritical);
                return deleteEventsInList( eventsToBeDeleted );
            }
            else {
                StringBuffer buff = new StringBuffer();
                if(!CoreNodeUtility.isGeoRoot(locationDbid)){
                    int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
                    appendLevel(buff, locationDbid, level);
                    buff.append(" AND ");
                }
                // With andInFront set to false, appendCritical emits "CRITICAL_ = 'x' AND " with a
                // trailing AND, or nothing when both flags are true. Each part here therefore ends
                // in AND, and the receipt-time test closes the clause.
                appendCritical(buff, false, critical, nonCritical);
                if ( !eventCats.isEmpty() ){
                    appendEventCat(buff, eventCats);
                    buff.append(" AND ");
                }
                buff.append(" RECEIPT_TIME_ < ").append(deleteTime);
                return deleteSpecifiedEvents(buff.toString(), count);
            }
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return deleteAllEventRecords(locationDbid, eventCats, count, deleteTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Delete all event records that are both closed and pass the given filters.
     * Only events with receiptTimes up to the given deleteTime will be considered.
     *
     * @param locationDbid
     * @param eventCats the categories to filter the event records by.
     * @param deleteTime the receipt time of the latest event record that should be deleted.
     * @param critical true means critical events will be considered for deletion
     * @param nonCritical true means non-critical events will be considered for deletion
     * @return List of CoreEventRecord
     * @throws com.callazo.green.core.database.DatabaseException
     */
    public List deleteClosedEventRecords(int locationDbid, List eventCats, int count, long deleteTime,
                                                                            boolean critical, boolean nonCritical) throws DatabaseException {
        StringBuffer buff = new StringBuffer("TODO_SORT_ = ");
        buff.append(6).append(" AND INCIDENT_CLOSED_TIME_ <> 0");

        if(!CoreNodeUtility.isGeoRoot(locationDbid)){
            buff.append(" AND ");
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
        }

        appendCritical(buff, true, critical, nonCritical);

        if ( !eventCats.isEmpty() ){
            buff.append(" AND ");
            appendEventCat(buff, eventCats);
        }
        buff.append(" AND RECEIPT_TIME_ < ").append(deleteTime);
        try {
            return deleteSpecifiedEvents(buff.toString(), count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return deleteClosedEventRecords(locationDbid, eventCats, count, deleteTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Emits " LEVELn = dbid" with no surrounding AND. Callers add the separator on the side their
     * clause needs.
     */
    private void appendLevel(StringBuffer buff, int locationDbid, int level) {
        buff.append(" LEVEL").append(level);
        buff.append(" = ").append(locationDbid);
    }

    /**
     * When both flags are true it appends nothing, so there is no criticality filter. When both
     * are false the assert fails if assertions are enabled; otherwise nothing is appended.
     * andInFront chooses a leading AND for clauses that already have a condition, or a trailing
     * AND for clauses that continue after this part.
     */
    private void appendCritical(StringBuffer buff, boolean andInFront, boolean critical, boolean nonCritical) {
        assert (critical || nonCritical):"Both critical and nonCritical are false, this is a meaningless state";
        if ( critical && !nonCritical )
            buff.append(andInFront ? " AND ":"").
                                    append("CRITICAL_ = '1'").append(andInFront ? "" : " AND ");
        else if (!critical && nonCritical )
            buff.append(andInFront ? " AND ":"").
                                    append("CRITICAL_ = '0'").append(andInFront ? "" : " AND ");
        
    }

    /**
     * Delete all system event records that pass the given filter.
     * Only events with receiptTimes up to the given deleteTime will be considered.
     *
     * @param deleteTime the receipt time of the latest event record that should be deleted.
     * @param critical true means critical events will be considered for deletion
     * @param nonCritical true means non-critical events will be considered for deletion
     * @return List of CoreEventRecord
     * @throws com.callazo.green.core.database.DatabaseException
     */
    public List deleteSystemEventRecords(int count, long deleteTime, boolean critical,
                                          boolean nonCritical) throws DatabaseException {
        // Builds "RECORD_TYPE_ = 6 AND RECEIPT_TIME_ < t", plus " AND CRITICAL_ = 'x'" when only
        // one criticality is chosen, and removes the matching rows through the shared
        // select-then-batch-delete path.
        StringBuffer buff = new StringBuffer();
        buff.append("RECORD_TYPE_ = ").append(6);
        buff.append(" AND RECEIPT_TIME_ < ").append(deleteTime);
        appendCritical(buff, true, critical, nonCritical);
        try {
            return deleteSpecifiedEvents( buff.toString(),  count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return deleteSystemEventRecords(count, deleteTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Selects at most count rows that match the constraint, then deletes them in batches. The
     * returned records hold only the fields that selectEventHelper reads, not full records.
     */
    private List deleteSpecifiedEvents( String constraint, int count) throws DatabaseException {

        // The column order here is read by position in selectEventHelper: ID, sort, incident
        // start, two ack fields, two return fields, criticality, then the ten levels.
        String selectEventRecords = "Select RECORD_ID_, TODO_SORT_, INCIDENT_START_RECORD_ID_, " +
                "ACK_REQUIRED_, ACK_TIME_, " +
                "RETURN_EXPECTED_, RETURN_TIME_, CRITICAL_, " +
                " LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, LEVEL9, LEVEL10 " +
                "From EVENT_RECORD WHERE "+constraint;

        List deletedEventRecords = selectEventHelper(selectEventRecords, count);
        return deleteEventsInList(deletedEventRecords);
    }

    /**
     * Deletes in slices of 100 and commits after each slice. For example, 250 records give slices
     * [0,100) and [100,200), then a remainder of 50. 200 records give an empty remainder, which
     * deleteEventsAndRAs skips. A retry after reconnect starts over from the first slice; deleting
     * IDs already gone affects no rows. The list passed in is returned unchanged.
     */
    public List deleteEventsInList(List deletedEventRecords) throws DatabaseException {
        int size = deletedEventRecords.size();
        if (size == 0)
            return deletedEventRecords;
        else {
            try{
                int numSteps = size / 100;
                for (int i = 0; i < numSteps; i++) {
                    // subList returns a view over the caller's list, so the list must not change
                    // while the deletion runs.
                    List smallerList = deletedEventRecords.subList(i*100, (i+1)*100);
                    deleteEventsAndRAs(smallerList);
                    commit();
                }

                List remainingList = deletedEventRecords.subList(numSteps*100, size);
                deleteEventsAndRAs(remainingList);
                commit();
            }
            catch (DatabaseException e){
                if (reestablishConnectionIfNeeded())
                    return deleteEventsInList(deletedEventRecords);
                
                notifyUser(e);
                throw e;
            }
        }
        
        return deletedEventRecords;
    }

    /**
     * For one slice of events, this finds their reporting-action IDs, deletes those actions in
     * batches of MAX_RECORDS_PER_QUERY, then deletes the event text rows and the events. It does
     * not commit; deleteEventsInList commits after each slice.
     */
    private void deleteEventsAndRAs(List deletedEventRecords) throws DatabaseException {
        if (!deletedEventRecords.isEmpty()){
            String eventRecordIds = eventListToStringHelper(deletedEventRecords);

            // The IN list comes from eventListToStringHelper, which is why callers must not pass
            // an empty list: it would give "In " with nothing after it.
            String selectRARecords = "Select RECORD_ID_ From REPORTING_ACTION Where "+
                    "EVENT_RECORD_ID_ In " + eventRecordIds;

            List deletedRAIds = selectRAHelper(selectRARecords);
            int size = deletedRAIds.size();
            int numSteps = size / MAX_RECORDS_PER_QUERY;
            for (int i = 0; i < numSteps; i++) {
                List smallerList = deletedRAIds.subList((i*MAX_RECORDS_PER_QUERY), ((i+1)*MAX_RECORDS_PER_QUERY));
                deleteRAs(smallerList);
            }

            List remainingList = deletedRAIds.subList(numSteps*MAX_RECORDS_PER_QUERY, size);
            deleteRAs(remainingList);

            // The text rows are removed before the parent event rows, as in deleteEventRecord.
            String recordDelete = "Delete From EVENT_RECORD Where "+"RECORD_ID_ In "+eventRecordIds;
            String recordTextDelete = "Delete From EVENT_RECORD_TEXT Where "+"RECORD_ID_ In " + eventRecordIds;
            try {
                bridge.executeUpdate(recordTextDelete);
                bridge.executeUpdate(recordDelete);
            }
            catch (SQLException e) {
                String msg = "Exception encountered deleting a record: ";

                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
            finally {

            }
        }
    }

    /**
     * Deletes one batch of reporting actions and their text rows by ID. It does nothing for an
     * empty list, which happens when the remainder after full batches is zero.
     */
    private void deleteRAs(List deletedRAIds) throws DatabaseException
    {
        if (!deletedRAIds.isEmpty()){
            String raRecordIds = listToStringHelper(deletedRAIds);
            String raRecordDelete = "Delete From REPORTING_ACTION Where "+"RECORD_ID_ In "+raRecordIds;
            String raTextDelete = "Delete From REPORTING_ACTION_TEXT Where "+"RECORD_ID_ In "+raRecordIds;

            try {
                bridge.executeUpdate(raRecordDelete);
                bridge.executeUpdate(raTextDelete);
            }
            catch (SQLException e) {
                String msg = "Exception encountered deleting a record: ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
            finally {

            }
        }
    }

    /**
     * Builds a parenthesised ID list. For example, IDs 7 and 9 first give "7,9,", then "(" is
     * inserted at the front and the final comma is replaced, giving "(7,9)". An empty list returns
     * "".
     */
    private String eventListToStringHelper(List listOfRecordObjects) {
        StringBuffer recordIdBuff = new StringBuffer();

        for(int i = 0; i < listOfRecordObjects.size(); i++) {
            recordIdBuff.append(((CoreEventRecord)listOfRecordObjects.get(i)).getRecordID());
            recordIdBuff.append(',');
        }
        if (recordIdBuff.length() > 0) {
            recordIdBuff.insert(0, '(');
            recordIdBuff.setCharAt(recordIdBuff.length()-1,')');
        }

        return recordIdBuff.toString();
    }

    /**
     * Same shape as eventListToStringHelper, but uses each element's toString(). Here the elements
     * are the Integer IDs from selectRAHelper.
     */
    private String listToStringHelper(List listOfIds) {
        StringBuffer recordIdBuff = new StringBuffer();

        for(int i = 0; i < listOfIds.size(); i++) {
            recordIdBuff.append((listOfIds.get(i)).toString());
            recordIdBuff.append(',');
        }
        if (recordIdBuff.length() > 0) {
            recordIdBuff.insert(0, '(');
            recordIdBuff.setCharAt(recordIdBuff.length()-1,')');
        }

        return recordIdBuff.toString();
    }

    /**
     * Reads the 18-column summary that deleteSpecifiedEvents selects, capped at maxCount rows by
     * bridge.setLimitOnSelect. Time columns become Date objects even when 0, so an ACK_TIME_ of 0
     * gives Date(0) here rather than null as in getRecordFromResultSet.
     */
    private List selectEventHelper(String sql, int maxCount) throws DatabaseException {
        List recordList = new ArrayList(23);
        CoreEventRecord aRecord;
        Statement stmt = null;
        try {
            try {
                sql = bridge.setLimitOnSelect(sql, maxCount);
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    int i = 1;
                    aRecord = new CoreEventRecord();
                    aRecord.setRecordID(rs.getLong(i++));
                    aRecord.setToDoSort(rs.getInt(i++));
                    aRecord.setIncidentStartRecordID(rs.getLong(i++));
                    // Flags are read with getInt and compared to 1 here, while
                    // getRecordFromResultSet compares getString to "1"; both read the stored
                    // '1'/'0'.
                    aRecord.setAckRequired( (rs.getInt(i++) == 1) );
                    aRecord.setAckTime( new Date(rs.getLong(i++))) ;
                    aRecord.setReturnExpected(  (rs.getInt(i++)==1) );
                    aRecord.setReturnTime( new Date(rs.getLong(i++)));
                    aRecord.setCritical( (rs.getInt(i++)==1));
                    long[] levels = new long [10];
                    for(int count = 0; count < 10; count++)
                        levels[count] = rs.getLong(i++);
                    aRecord.setLevels(levels);

                    recordList.add(aRecord);
                }

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            // There is no reconnect here. The SQL text goes into the DatabaseException message,
            // and the public delete methods decide whether to retry.
            String msg = "Exception while executing SQL: "+sql+".  Reason: ";
            if (trace.on)
                trace.error(msg, e);
            throw new DatabaseException(msg,e);
        }
        finally
        {
        }
        return recordList;
    }

    /**
     * Selects only record IDs for the fast delete path. The WHERE clause starts with the
     * receipt-time test, so appendCritical can follow with a leading AND. For example,
     * non-critical only gives "WHERE  RECEIPT_TIME_ < t AND CRITICAL_ = '0'".
     */
    private List selectAllEventsForDelete( int selectCount,long deleteTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
        List recordList = new ArrayList(23);
        CoreEventRecord aRecord;
        StringBuffer buff = new StringBuffer("SELECT RECORD_ID_ FROM EVENT_RECORD WHERE ");
        buff.append(" RECEIPT_TIME_ < ").append(deleteTime);
        appendCritical(buff, true, critical, nonCritical);
        String sql = buff.toString();
        Statement stmt = null;
        try
        {
            try
            {
                sql = bridge.setLimitOnSelect(sql, selectCount);
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                while (rs.next())
                {
                    aRecord = new CoreEventRecord();
                    aRecord.setRecordID(rs.getLong(1));
                    recordList.add(aRecord);
                }

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            String msg = "Exception while executing SQL: "+sql+".  Reason: ";
            if (trace.on)
                trace.error(msg, e);
            throw new DatabaseException(msg,e);
        }
        finally
        {
        }
        return recordList;
    }

	/**
	 * Builds a WHERE clause the same way as deleteAllEventRecords, but always ends with the
	 * receipt-time test and sorts by ascending RECORD_ID_. With the row limit applied in
	 * selectEventRecords, this returns the count lowest-ID matches.
	 */
	public final List selectAllEvents(int locationDbid, List eventCats, int count, long receiptTime,
                                        boolean critical,boolean nonCritical) throws DatabaseException{
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD ");
        buff.append(" WHERE ");
        if (!CoreNodeUtility.isGeoRoot(locationDbid)){
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
            buff.append(" AND ");
        }
        appendCritical(buff, false, critical, nonCritical);

        if (!eventCats.isEmpty()){
            appendEventCat(buff , eventCats);
            buff.append(" AND ");
        }
        buff.append("RECEIPT_TIME_ < ").append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");
        
        try {
            return selectEventRecords(buff.toString(), count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectAllEvents(locationDbid, eventCats, count, receiptTime, critical, nonCritical);
            }
            notifyUser(e);
            throw e;
        }
    }

	/**
	 * System events are the rows with RECORD_TYPE_ = 6 whose receipt time is before receiptTime,
	 * optionally narrowed by criticality, in ascending ID order.
	 */
	public final List selectSystemEvents(int count, long receiptTime, boolean critical, boolean nonCritical) throws DatabaseException{
        StringBuffer buff = new StringBuffer();
        buff.append("SELECT ").append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE RECORD_TYPE_ = 6");
        buff.append(" AND RECEIPT_TIME_ < ").append(receiptTime);
        appendCritical(buff, true, critical, nonCritical);
        buff.append(" ORDER BY RECORD_ID_");
        
        try {
            return selectEventRecords(buff.toString(), count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectSystemEvents(count, receiptTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Only open incidents (INCIDENT_CLOSED_TIME_ = 0) that still require an ack and have none,
     * received before receiptTime. The fixed ack and time tests close the clause, so each optional
     * part ends in a trailing AND.
     */
    public final List selectUnackedEvents(int locationDbid, List eventCats, int count, long receiptTime,
                                          boolean critical, boolean nonCritical) throws DatabaseException{
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE INCIDENT_CLOSED_TIME_ = 0 AND ");
        if (!CoreNodeUtility.isGeoRoot(locationDbid)){
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
            buff.append(" AND ");
        }
        appendCritical(buff, false, critical, nonCritical);
        if (! eventCats.isEmpty()){
            appendEventCat(buff , eventCats);
            buff.append(" AND ");
        }
        buff.append("ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0 AND RECEIPT_TIME_ < ");
        buff.append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");
        
        try {
            return selectEventRecords(buff.toString(), count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectUnackedEvents(locationDbid, eventCats, count, receiptTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Takes no filter: the first count rows by ascending RECORD_ID_, each with its text loaded.
     */
    public final List selectOldestEvents(int count) throws DatabaseException {
        String sql = "SELECT "+ eventAttributeList +
                    " FROM EVENT_RECORD ORDER BY RECORD_ID_";
        try {
            return selectEventRecords(sql, count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectOldestEvents(count);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Gives "(CATEGORY_ = 'A' OR CATEGORY_ = 'B')" for the list [A, B], with each name passed
     * through bridge.escapeDbSpecific. An empty list would give "()", so every caller checks
     * isEmpty first.
     */
    private void appendEventCat(StringBuffer buff, List eventCats){
        buff.append("(");
        String categoryRefName;
        for (Iterator it = eventCats.iterator(); it.hasNext();){
            categoryRefName = (String)it.next();
            buff.append("CATEGORY_ = ");
            buff.append('\'');
            buff.append(bridge.escapeDbSpecific(categoryRefName));
            buff.append('\'');
            if (it.hasNext())
                buff.append(" OR ");
        }
        buff.append(")");
    }

    /**
     * Selects rows whose incident was closed, meaning a closed time above 0, strictly before
     * deleteTime, lowest IDs first.
     */
    public final List selectAutoDeleteEvents(int count, long deleteTime) throws DatabaseException {
        String sql = "SELECT "+ eventAttributeList +
                    " FROM EVENT_RECORD WHERE INCIDENT_CLOSED_TIME_ > 0 AND INCIDENT_CLOSED_TIME_ < "+deleteTime+
                    "  ORDER BY RECORD_ID_";
        try {
            return selectEventRecords(sql, count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectAutoDeleteEvents(count, deleteTime);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    public final List selectClosedEvents(int locationDbid, List eventCats, int count, long receiptTime,
                                         boolean critical, boolean nonCritical) throws DatabaseException {
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE TODO_SORT_ = 6 AND INCIDENT_CLOSED_TIME_ <> 0");
        if (!CoreNodeUtility.isGeoRoot(locationDbid)){
            buff.append(" AND ");
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
        }
        appendCritical(buff, true, critical, nonCritical);
        if (!eventCats.isEmpty()){
            buff.append(" AND ");
            appendEventCat(buff , eventCats);
        }
        buff.append(" AND ");
        buff.append(" RECEIPT_TIME_ < ");
        buff.append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");
        try {
            return selectEventRecords(buff.toString(), count);
        }
        catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectClosedEvents(locationDbid, eventCats, count, receiptTime, critical, nonCritical);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }



    /**
     * Applies the row limit, maps each row with getRecordFromResultSet, and closes the statement;
     * only then does it load text, one extra query per record. For example, a count of 50 can mean
     * up to 51 queries. A text-load failure comes out as a DatabaseException that the public
     * callers may retry.
     */
    private final List selectEventRecords(String sql, int count) throws DatabaseException {
        List eventRecords = new ArrayList();
        CoreEventRecord record;
        Statement stmt = null;

        try {
			try {
                sql = bridge.setLimitOnSelect(sql, count);
                if (trace.verbose)
                    timing = System.currentTimeMillis();
                
                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
				
				while (rs.next()) {
					record = getRecordFromResultSet(rs);
					eventRecords.add(record);
				}

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
			}
			finally {
                bridge.closeStatement(stmt);
            }
		}
		catch (SQLException e) {
			String msg = "Exception selecting event records: ";
			if (trace.on)
				trace.error(msg, e);
			throw new DatabaseException(msg, e);
		}
		finally {
		}

        for (Iterator it = eventRecords.iterator(); it.hasNext();)
			loadRecordText((CoreEventRecord) it.next());
        
		return eventRecords;
    }

    /**
     * Collects the first column as Integer objects through getInt, and the statement is closed in
     * finally. There is no reconnect here; failures are converted and left to the caller.
     */
    private List selectRAHelper(String sql) throws DatabaseException
    {
        List recordIDList = new ArrayList(20);
        Statement stmt = null;
        try
        {
			if (trace.verbose)
				timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(sql);
			ResultSet rs = stmt.getResultSet();
			while (rs.next())
            {
				recordIDList.add(new Integer(rs.getInt(1)));
            }

			if (trace.verbose)
				trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }
        return recordIDList;
    }

    /**
     * Runs four counts, each into its own setter on eventInfo. The shared statement is closed
     * before the next query reuses the variable, and the finally block closes the last one. If a
     * later query fails, the counts already set stay set, and a retry reruns all four.
     */
    public final void setCountsInEventInfo(EventInfo eventInfo) throws DatabaseException{
        String sql1 = "Select count(1) From EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '1' AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0";
        String sql2 = "Select count(1) From EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '0' AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0";
        String sql3 = "Select count(1) from EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 AND RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0";
        String sql4 = "Select count(1) from EVENT_RECORD Where TODO_SORT_ = 6";
        try {
			Statement stmt = null;
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();
                
                // The first two counts split the open, unacknowledged, ack-required rows by
                // CRITICAL_ '1' and '0'.
                stmt = bridge.executeQuery(sql1);
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					eventInfo.setCriticalAckPending(rs.getInt(1));

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
                bridge.closeStatement(stmt);

                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql2);
				rs = stmt.getResultSet();

				if (rs.next())
					eventInfo.setNonCriticalAckPending(rs.getInt(1));

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
                bridge.closeStatement(stmt);
                
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql3);
				rs = stmt.getResultSet();

				if (rs.next())
					eventInfo.setTotalReturnPending(rs.getInt(1));

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
                bridge.closeStatement(stmt);

                if (trace.verbose)
                    timing = System.currentTimeMillis();

				stmt = bridge.executeQuery(sql4);
                rs = stmt.getResultSet();

				if (rs.next())
					eventInfo.setTotalClosed(rs.getInt(1));

				if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

            }
			finally {
                bridge.closeStatement(stmt);
            }
		}
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                setCountsInEventInfo(eventInfo);
            else {
                notifyUser(e);
                if (trace.general)
                    trace.error("Encountered database exception: ", e);
                throw bridge.convertException(e);
            }
		}
		finally {
		}
    }

    public final int getRecordCount(int filterMask, long filterDbid, int levelValue) throws DatabaseException {
        StringBuffer buff = new StringBuffer("Select count(1) From EVENT_RECORD");
        StringBuffer tmpBuff = new StringBuffer();

        if (filterMask == CoreEventRecordManager.MASK_ACK_PEND)
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");
        else if (filterMask == CoreEventRecordManager.MASK_RETURN_PEND)
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0");
        else if (filterMask == CoreEventRecordManager.MASK_CLOSED)
            tmpBuff.append(" Where TODO_SORT_ = 6");
        else if (filterMask != 0){
           String msg ="Unexpected filter ("+filterMask+") specified";
            CJProduct.logFault(msg);
            throw new DatabaseException(msg);
        }

        if (filterDbid != 0){
            if (tmpBuff.length() > 0)
                tmpBuff.append(" AND");
            else
                tmpBuff.append(" WHERE");
            tmpBuff.append(" LEVEL").append(levelValue).append(" = ").append(filterDbid);
        }
        buff.append(tmpBuff);
        int count = 0;
        Statement stmt = null;
        try {
            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(buff.toString());
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                    count = rs.getInt(1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally {
                bridge.closeStatement(stmt);
            }
            return count;
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return getRecordCount(filterMask, filterDbid, levelValue);
            else {
                notifyUser(e);
                String msg = "Exception while selecting record count. ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
    }

    //Assumes that record ID identifies a unique record. All record IDs should be unique.
    public final boolean recordExists(long recordID) throws DatabaseException {
		// Returns true only when the count is exactly 1, so a count of 0, or of more than one,
		// gives false.
		String sql = "Select count(1) from EVENT_RECORD Where RECORD_ID_ = "+recordID;
        boolean result = false;
        Statement stmt = null;

		try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();
                
                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();

				if (rs.next())
					result = (rs.getInt(1) == 1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
			finally {
                bridge.closeStatement(stmt);
            }
        }
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return recordExists(recordID);
            else {
                notifyUser(e);
                throw bridge.convertException(e);
            }
        }
		finally {
        }
        return result;
    }

    /**
     * Loads one full record and its text. A missing ID throws DatabaseException inside the try;
     * that is not an SQLException, so it reaches the caller without notifyUser or a retry.
     */
    public final CoreEventRecord selectEventRecord(long recordID) throws DatabaseException {
        CoreEventRecord record = null;
        String sql = "Select "+eventAttributeList + " From EVENT_RECORD Where RECORD_ID_ = "+recordID;
        Statement stmt = null;
        try {
			try {

				if (trace.verbose)
					timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					record = getRecordFromResultSet(rs);
				else
					throw new DatabaseException("Record with recordID "+
							recordID+" not found");

				if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
			finally {
                bridge.closeStatement(stmt);
            }
        }
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectEventRecord(recordID);
            else {
				notifyUser(e);
                if (trace.general)
                    trace.error("Database Exception occured. ", e);
                throw bridge.convertException(e);
            }
		}
		finally {
        }
        // Text loading has its own catch, so a failure there reconnects and rereads the whole
        // record, not only the text.
        try {
            loadRecordText(record);
            return record;
        }
		catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return selectEventRecord(recordID);
            else {
                notifyUser(e);
                throw e;
            }
        }
    }

    public long selectFirstRecordId(EventFilter filter) throws DatabaseException {
        // Passes true so the helper sorts in ascending order and returns the first matching ID.
        return selectFirstLastRecordIdHelper(filter, true);
    }

    public long selectLastRecordId(EventFilter filter) throws DatabaseException {
        // Passes false so the helper sorts in descending order and returns the top ID of that
        // order.
        return selectFirstLastRecordIdHelper(filter, false);
    }

    /**
     * Builds the filter with ignoreStartId set to true, so the filter's start position never
     * limits this lookup. The view's sort order is applied with first as the ascending flag, and
     * the rows are limited to one. When nothing matches it returns 0.
     */
    private long selectFirstLastRecordIdHelper(EventFilter filter, boolean first) throws DatabaseException {
        StringBuffer buff = new StringBuffer("Select RECORD_ID_ From EVENT_RECORD ");
        appendFilterCondition(buff, filter, true);
        appendOrderByClause(buff, filter.getViewType(), first);

        Statement stmt = null;
        long result = 0;
        try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                String sql = bridge.setLimitOnSelect(buff.toString(), 1);
                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					result = rs.getLong(1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
			finally {
                bridge.closeStatement(stmt);
            }
        }
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectFirstLastRecordIdHelper(filter, first);
            else {
				notifyUser(e);
				String msg = "Exception while selecting first event record id: ";
                if (trace.general)
                    trace.error(msg, e);
				throw bridge.convertException(msg,e);
            }
		}
		finally {
		}
        return result;
    }

    /**
     * Returns the matching IDs as Long objects in the view's sort order and direction. A count of
     * -1 skips setLimitOnSelect, so all matches are read.
     */
    private List selectEventRecordIds(EventFilter filter, int count) throws DatabaseException {
        StringBuffer buff = new StringBuffer("Select RECORD_ID_ From EVENT_RECORD ");
        appendFilterCondition(buff, filter, false);
        appendOrderByClause(buff, filter.getViewType(), filter.isDirectionTimeIncreasing());

        List rIDList = new ArrayList();

        Statement stmt = null;

        try {
			try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();
                
                String sql = buff.toString();
                if (count != -1)
                    sql = bridge.setLimitOnSelect(sql, count);

                stmt = bridge.executeQuery(sql);
				ResultSet rs = stmt.getResultSet();
			    while (rs.next())
				{
					long id = rs.getLong(1);
					rIDList.add(new Long(id));
					if (trace.verbose)
						trace.info("Read record with record ID :"+id);
				}

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
			finally
			{
                bridge.closeStatement(stmt);
            }
		}
		catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectEventRecordIds(filter, count);
            else{
	            notifyUser(e);
	            String msg = "Exception while selecting event records: ";
                if (trace.general)
	                trace.error(msg, e);
	            throw bridge.convertException(msg, e);
            }
        }
        return rIDList;
    }

    /**
     * Walks the ID list in slices of MAX_RECORDS_PER_QUERY starting at startIdx. For example, 250
     * IDs from index 0 give [0,100), [100,200) and [200,250). It stops early when the helper
     * returns false. After a reconnect, it recurses starting at the slice that failed, not from
     * the beginning.
     */
    private void processEventRecords(List rIDList, int startIdx, EventFilter filter, EventRecordProcessor processor)
                                                                                    throws Exception {
        int size = rIDList.size();
        if (size > startIdx){
            int i = startIdx;
            try{
                // i is declared before the loop so the catch block knows which slice to resume
                // from.
                for (i = startIdx; i < size; i += MAX_RECORDS_PER_QUERY){
                    int end = Math.min((i + MAX_RECORDS_PER_QUERY), size);

                    List smallerList = rIDList.subList(i, end);

                    //if processEventRecordsHelper returns false, it implies that no more processing is needed
                    if (!processEventRecordsHelper(smallerList, filter, processor))
                        return;
                }
            }
            catch (DatabaseException e){
                if (reestablishConnectionIfNeeded())
                    processEventRecords(rIDList, i, filter, processor);
                else{
                    notifyUser(e);
                    throw e;
                }

            }
        }
    }

    /**
     * Fetches one slice of full records with an IN list and sorts them the same way as the ID
     * query, so the processor sees records in view order. Text is loaded just before each record
     * is handed over. It returns false, meaning stop, for an empty slice or when the processor
     * returns false.
     */
    private boolean processEventRecordsHelper(List rIDList, EventFilter filter, EventRecordProcessor processor)
                                                                throws Exception {
        if ( rIDList.isEmpty() )
            return false;

        StringBuffer buff;
        Statement stmt = null;

        StringBuffer idList = new StringBuffer();
        for (Iterator it = rIDList.iterator(); it.hasNext();){
            long id = ((Long)it.next()).longValue();
            idList.append(id);
            if (it.hasNext())
                idList.append(",");
        }
        buff = new StringBuffer("Select "+ eventAttributeList +" From EVENT_RECORD ");
        buff.append(" WHERE RECORD_ID_ IN (").append(idList.toString()).append(") ");
        appendOrderByClause(buff, filter.getViewType(), filter.isDirectionTimeIncreasing());
        List recordsList = new ArrayList(rIDList.size());
        try {
            if (trace.verbose)
                timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(buff.toString());
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                recordsList.add(getRecordFromResultSet(rs));
            }

            if (trace.verbose)
                trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
        }
        catch (SQLException e) {
            String msg = "Exception occured while executing \""+ buff + "\": ";
            if (trace.general)
                trace.error(msg, e);

            throw bridge.convertException(msg,e);
        }
        finally {
            bridge.closeStatement(stmt);
        }

        for (Iterator iterator = recordsList.iterator(); iterator.hasNext();){
            CoreEventRecord record = (CoreEventRecord)iterator.next();
            loadRecordText(record);
            if (!processor.process(record))
                return false;
        }
        return true;
    }

    public void processEventRecords(EventFilter filter, EventRecordProcessor processor) throws DatabaseException, Exception{
        // A count of -1 means no row limit on the ID query.
        processEventRecords(filter, -1, processor);
    }

    public void processEventRecords(EventFilter filter, int count, EventRecordProcessor processor) throws DatabaseException, Exception{
        // Selecting only IDs first, then full records in slices, keeps each full-record query to
        // at most MAX_RECORDS_PER_QUERY rows.
        List rIDs = selectEventRecordIds(filter, count);
        if ( !rIDs.isEmpty() ){
            processEventRecords(rIDs, 0, filter, processor);
        }
    }

     /* Following checks are made to decide where filer condition should be included --
     * 0. unless ignoreStartId is set and a start record id is given, only records after (or before) that
     * record are included
     * 1. if the location dbid is 0 or on the geo root, the whole system is requested and the
     * LEVEL# part is skipped. Otherwise we add "LEVELx = y" for those events that have LEVELx set
     * 2. if the alarmtypes is not empty, add conditions [CATEGORY_ = abc OR CATEGORY_ = xyz] , else skip alarmtypes
     * 3. If view is VIEW_INCIDENT the needed condition for INCIDENT_CLOSED_TIME_ is: INCIDENT_CLOSED_TIME_ = 0
     * if view is VIEW_TO_DO then the needed condition for INCIDENT_CLOSED_TIME_ is: INCIDENT_CLOSED_TIME_ = 0
     * AND TODO_SORT_ <> 6
     * 4. If anything from 0-3 is put in the buffer we need to insert WHERE in front of it so that the
     * SQL is syntactically correct
     */

    private static void appendFilterCondition(StringBuffer buff, EventFilter filter, boolean ignoreStartId) {
        int buffStartIndex = buff.length(); //filter conditions are only appended if (buffStartIndex < buff.length())

        if (!ignoreStartId && (filter.getStartRecordId() != 0)) {
            String op = filter.isDirectionTimeIncreasing() ? " > " : " < ";
            String todoOp = filter.isDirectionTimeIncreasing() ? " <= " : " >= ";

            if (filter.getViewType() == VIEW_INCIDENT) {
                buff.append(" INCIDENT_START_RECORD_ID_").append(op).append(filter.getStartIncidentId())
                    .append(" AND");
            }
            else if (filter.getViewType() == VIEW_TO_DO) {
                buff.append(" TODO_SORT_").append(todoOp).append(filter.getStartToDo()).append(" AND");
            }

            buff.append(" RECORD_ID_").append(op).append(filter.getStartRecordId());
        }

        int locDbid = filter.getLocationDbid();
        if (locDbid != 0 && !filter.getIsOnGeoRoot()) {
            if (buff.length() > buffStartIndex)
                buff.append(" AND");
            int hierLevel = CoreNodeUtility.getLevelFromTreeRoot(locDbid);
            buff.append(" LEVEL").append(hierLevel).append(" = ").append(locDbid);
        }

        List alarmTypes = filter.getAlarmTypes();
        if (!alarmTypes.isEmpty()) {
            if (buff.length() > buffStartIndex)
                buff.append(" AND");
            buff.append(" (");
            addAlarmTypesToFilter(alarmTypes, buff);
            buff.append(")");
        }

        int view = filter.getViewType();
        if (view == VIEW_INCIDENT) {
            if (buff.length() > buffStartIndex)
                buff.append(" AND");
            buff.append(" INCIDENT_CLOSED_TIME_ = 0 ");
        }
        else if (view == VIEW_TO_DO) {
            if (buff.length() > buffStartIndex)
                buff.append(" AND");
            buff.append(" INCIDENT_CLOSED_TIME_ = 0 AND TODO_SORT_ <> 6");
        }

        // WHERE is inserted at the saved start position, so text the caller put in buff earlier
        // stays in front of it.
        if (buff.length() > buffStartIndex){
            buff.insert(buffStartIndex, " WHERE");
        }
    }

    /**
     * Joins the categories with OR; the caller adds the parentheses. Escaping goes through
     * quoteLiteralText, not bridge.escapeDbSpecific, because this method is static and has no
     * bridge.
     */
    private static void addAlarmTypesToFilter(List alarmTypes, StringBuffer filterBuff) {
        for (Iterator it = alarmTypes.iterator(); it.hasNext();) {
            String alarmType = (String) it.next();
            filterBuff.append("CATEGORY_ = '");
            filterBuff.append(quoteLiteralText(alarmType));
            filterBuff.append('\'');
            if (it.hasNext())
                filterBuff.append(" OR ");
        }
    }

    private static String quoteLiteralText(String text) {
        // Doubles each single quote, so a'b becomes a''b. Null is returned as null.
        return (text == null) ? null : text.replaceAll("'", "''");
    }

    private static void appendOrderByClause(StringBuffer buff, int viewType, boolean orderTimeIncreasing){
        String descOrder = orderTimeIncreasing ? "" : " DESC";
        buff.append(" ORDER BY ");
        if (viewType == VIEW_TO_DO)
            buff.append("TODO_SORT_").append(orderTimeIncreasing ? " DESC, " : ", ");
        else if (viewType == VIEW_INCIDENT)
            buff.append("INCIDENT_START_RECORD_ID_").append(descOrder).append(", ");
        buff.append("RECORD_ID_").append(descOrder);
    }

/**
 * Reads columns 1 to 38 by position in eventAttributeList order, so the cursor must be on a row
 * selected with that list. Time columns holding 0 become null dates. A null source path or short
 * text becomes "". Texts are not loaded here; loadRecordText does that separately.
 */
private final CoreEventRecord getRecordFromResultSet(ResultSet rs) throws SQLException {
                                                
    boolean yes = true;
    boolean no = false;
        int i = 1;
        CoreEventRecord record = new CoreEventRecord();
        record.setRecordID(rs.getLong(i++));
        record.setRecordType(rs.getInt(i++));
        record.setEquipmentDbid(rs.getLong(i++));
        String sourcePath = rs.getString(i++);
        if (sourcePath == null)
            sourcePath = "";
        record.setSourcePath(sourcePath);
        // DEVICE_ and OBJECT_ are read as long and narrowed to int to fit the record's setters.
        record.setDevice((int)rs.getLong(i++));
        record.setObject((int)rs.getLong(i++));
        record.setIncidentStartRecordID(rs.getLong(i++));
        record.setIncidentEndRecordID(rs.getLong(i++));

        // unescapeDbString reverses the escapeDbString applied to the short text in
        // insertEventRecord.
        String shortText = unescapeDbString(rs.getString(i++));
        if (shortText == null)
            shortText = "";
        record.setShortText(shortText);
        record.setEventType(rs.getInt(i++));
        record.setFromState(rs.getInt(i++));
        record.setToState(rs.getInt(i++));
        record.setCritical( rs.getString(i++).equals("1") ? yes:no);
        long tempTime;
            record.setGenerationTime( (tempTime = rs.getLong(i++)) != 0 ? new Date(tempTime) : null);
            record.setGenerationOperatorDbid( rs.getLong(i++) );
            record.setReceiptTime( (tempTime = rs.getLong(i++)) != 0 ? new Date(tempTime) : null );
            record.setReturnExpected( rs.getString(i++).equals("1") ? yes:no);
            record.setReturnTime( (tempTime = rs.getLong(i++)) != 0 ? new Date(tempTime) : null);
            record.setAckRequired( rs.getString(i++).equals("1") ? yes:no );
            record.setAckTime( (tempTime = rs.getLong(i++)) != 0 ? new Date(tempTime) : null );
            record.setAckOperatorDbid( rs.getLong(i++) );
            record.setFieldAckRequired( rs.getString(i++).equals("1") ? yes:no );
            record.setFieldAckPending( rs.getString(i++).equals("1") ? yes:no );
            record.setTemplate( rs.getString(i++) );
            record.setCategory( rs.getString(i++) );
            record.setProcessID( rs.getInt(i++));
            record.setIncidentClosedTime(( tempTime = rs.getLong(i++)) != 0 ? new Date(tempTime) : null);
            record.setToDoSort( rs.getInt(i++));
        long[] levels = new long[10];
        for(int count = 0; count < 10; count++)
            levels[count] = rs.getLong(i++);
        record.setLevels(levels);
        return record;
    }

   /**
    * Rebuilds each named text from its numbered parts. Rows come sorted by name, then sequence
    * number, and consecutive rows with the same name are joined. For example, (LONG_TEXT,"ab",0),
    * (LONG_TEXT,"cd",1), (MESSAGE_TEXT,"x",0) set the long text to "abcd" and the message text to
    * "x". GROUP BY over all three selected columns merges rows that are exact duplicates.
    */
   private void loadRecordText(CoreEventRecord record) throws DatabaseException
    {
        String sql = "SELECT TEXT_NAME_, VALUE_, SEQUENCE_NO_ From EVENT_RECORD_TEXT Where "+
                "RECORD_ID_ = "+
                record.getRecordID()+
                " GROUP BY TEXT_NAME_, SEQUENCE_NO_, VALUE_" +
                " ORDER BY TEXT_NAME_, SEQUENCE_NO_";

        Statement textStmt = null;
        try {
            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                textStmt = bridge.executeQuery(sql);
                ResultSet textRS = textStmt.getResultSet();
                if (textRS.next()) {
                    // Consecutive rows with the same name are parts of one text value
                    String oldName = textRS.getString(1);
                    String oldValue = textRS.getString(2);
                    if (oldValue == null)
                        oldValue = "";
                    while (textRS.next()) {
                        String newName = textRS.getString(1);
                        String newValue = textRS.getString(2);
                        if (newValue == null)
                            newValue = "";

                        if (newName.equals(oldName)) {
                            oldValue += newValue;
                        }
                        else {
                            setRecordText(record, oldName, unescapeDbString(oldValue));
                            oldName = newName;
                            oldValue = newValue;
                        }
                    }
                    // The last name's value is only complete once the rows run out, so it is
                    // passed on here after the loop.
                    setRecordText(record, oldName, unescapeDbString(oldValue));
                }
                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

            }
            finally {
                bridge.closeStatement(textStmt);
            }
        }
        catch (SQLException e) {
            // There is no reconnect here; public callers such as selectEventRecord catch the
            // DatabaseException and retry the whole read.
            throw bridge.convertException(e);
        }
        finally {
        }
    }

    public final boolean incidentCanBeClosed(CoreEventRecord record) throws DatabaseException {
        boolean canBeClosed = true;
        StringBuffer sql = new StringBuffer(" Select count(1) From EVENT_RECORD ");
        sql.append(" Where INCIDENT_START_RECORD_ID_ = ");
        sql.append(record.getIncidentStartRecordID());
        sql.append(" AND TODO_SORT_ <> 6");
        Statement stmt = null;
        try {
            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());
                ResultSet rs = stmt.getResultSet();
                if (rs.next() && rs.getInt(1) > 0)
                    canBeClosed = false;

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally {
                bridge.closeStatement(stmt);
            }
            return canBeClosed;
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return incidentCanBeClosed(record);
            else {
                notifyUser(e);
                if (trace.general)
                    trace.error("Database Exception occured. ", e);
                throw bridge.convertException(e);
            }
        }
        finally {
        }
    }

    /**
     * Public so deleteEventsInList can commit after each batch. It also wraps the bridge commit in
     * a DatabaseException with a logged message.
     */
    public void commit() throws DatabaseException {
        try {
            bridge.commit();
        }
        catch (SQLException e) {
            String msg = "Exception while commiting to events database. ";
            if (trace.general)
                trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
    }

    /**
     * Unknown names are ignored. EVENT_VALUES is decoded two hex digits per byte, so "0aff" gives
     * {10, -1}, since (byte) 255 is -1. Its length is halved with integer division, so a trailing
     * odd character is dropped. An empty value leaves the event values unset.
     */
    private void setRecordText(CoreEventRecord record, String name, String value)
    {
        // TODO: Use a hash, to avoid all the string compares

        if (name.equals("LONG_TEXT"))
            record.setLongText(value);
        else if (name.equals("MESSAGE_TEXT"))
            record.setMessageText(value);
        else if (name.equals("EVENT_VALUES") && value != null && value.length() != 0)
        {
            int limit = value.length()/2;
            byte[] eventValues = new byte[limit];
            for (int i = 0; i < limit; i++)
                eventValues[i] = (byte) Integer.parseInt(value.substring(2*i, 2*i+2), 16);

            record.setEventValues(eventValues);
        }
    }

    /**
     * The value goes through escapeDbString before it is split. The stored text rows therefore
     * hold escaped text, which loadRecordText undoes after joining the parts.
     */
    private void insertEventRecordText(long recordID, String name, String value) throws SQLException
    {
        String sql = "Insert into EVENT_RECORD_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";
        String tmpStr = escapeDbString(value);
        insertTextHelper(sql, recordID, name, tmpStr);
    }

    /**
     * Splits the value with getStringParts at bridge.getMaxStringLength() and writes one row per
     * part, numbered 0, 1, 2 and so on in SEQUENCE_NO_. The loaders sort on that number to join
     * the parts in order. A null or empty value writes no rows. The name is quoted but not
     * escaped.
     */
    private void insertTextHelper(String sql, long recordID, String name, String value) throws SQLException {
        if (value == null || value.length() == 0)
            return;

        int length = bridge.getMaxStringLength();

        String parts[] = getStringParts(value, length);
        for(int k=0; k<parts.length; k++){
            // A fresh buffer is built for each part, and the shared SQL prefix is inserted at
            // position 0 once the values are in place.
            StringBuffer values = new StringBuffer(101);
            values.append(CJIO.numToString(recordID));
            values.append(',');
            values.append('\'');
            values.append(name);
            values.append('\'');
            values.append(',');
            values.append('\'');
            values.append(bridge.escapeDbSpecific(parts[k]));
            values.append('\'');
            values.append(',');
            values.append(CJIO.numToString(k));
            values.append(')');
            values.insert(0, sql);
            bridge.executeUpdate(values.toString());
        }
    }

    //---------------------
    //Reporting action table
    //---------------------
    public final long getMaxRARecordID() throws DatabaseException
    {
        // MAX returns a single row, and its SQL NULL on an empty table reads as 0. The while loop
        // simply keeps the last value read.
        String sql = "SELECT max(RECORD_ID_) FROM REPORTING_ACTION ";
        Statement stmt = null;
        long maxRecordID = 0;
        try
        {
            try
            {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                while (rs.next())
                    maxRecordID = rs.getLong(1);

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
            return maxRecordID;
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded())
                return getMaxRARecordID();
            else
            {
                notifyUser(e);
                String msg = "Exception while selecting max RA RecordID. ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
        finally
        {
        }
    }

    /**
     * Writes one reporting-action row in raAttributeList order. The record's service name fills
     * TEMPLATE_NAME_. Any of the three texts that is too long after escaping is replaced by
     * LONG_TEXT_PLACEHOLDER, and the record's hasLongText flag is set. The full text goes into
     * REPORTING_ACTION_TEXT only after the main row exists, as that table's foreign key requires.
     */
    public final void addRARecord(CoreRARecord record, boolean commitToDB) throws DatabaseException
    {
        if (trace.verbose)
            trace.info("Entering addRARecord(CoreRARecord) method");

        String sql = "Insert into REPORTING_ACTION (" + raAttributeList + ") values (";
        StringBuffer values = new StringBuffer(101);
        values.append(CJIO.numToString(record.getRecordID()));
        values.append(',');
        values.append(CJIO.numToString(record.getRAType()));
        values.append(',');
        values.append('\'');
        values.append( record.getServiceName() == null ? "" : bridge.escapeDbSpecific(record.getServiceName()) );
        values.append('\'');
        values.append(',');
        values.append(CJIO.numToString(record.getEventRecordID()));
        values.append(',');

        values.append(CJIO.numToString(record.getStatusCode()));
        values.append(',');

        boolean hasLongStatusText = false;
        boolean hasLongConfigText = false;
        boolean hasLongOutputText = false;
        // The length test runs on the already escaped text, so escaping that lengthens the text
        // counts toward the limit.
        String statusText = escapeDbString(record.getStatusText());
        if (statusText != null && statusText.length() > bridge.getMaxStringLength()) {
			values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            record.setHasLongText(true);
            hasLongStatusText = true;
        }
		else {
	        values.append('\'');
	        values.append(statusText == null ? "" : bridge.escapeDbSpecific(statusText));
            values.append('\'');
		}

        values.append(',');                                                                                                                                      
        values.append(CJIO.numToString((record.getStartTime() == null ? 0 : record.getStartTime().getTime())));   
        values.append(',');
        values.append(CJIO.numToString((record.getEndTime() == null ? 0 : record.getEndTime().getTime())));
        values.append(',');

        String configText = escapeDbString(record.getConfigText());
        if (configText != null && configText.length() > bridge.getMaxStringLength()) {
			values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            record.setHasLongText(true);
            hasLongConfigText = true;
        }
		else {
	        values.append('\'');
	        values.append(configText == null ? "" : bridge.escapeDbSpecific(configText));
            values.append('\'');
		}
        
        values.append(',');

        String outputText = escapeDbString(record.getOutputText());
        if (outputText != null && outputText.length() > bridge.getMaxStringLength()) {
			values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            record.setHasLongText(true);
            hasLongOutputText = true;
        }
		else {
	        values.append('\'');
	        values.append(outputText == null ? "" : bridge.escapeDbSpecific(outputText));
	        values.append('\'');
		}

        values.append(',');
        // The location is appended unquoted as a number.
        values.append(record.getRALocation());
        values.append(',');
        // A run condition too long for the column throws IllegalArgumentException before any SQL
        // runs. It is not an SQLException, so no reconnect or retry happens. A null run condition
        // is stored as an empty string.
        RunCondition runCondition = record.getRunCondition();
        String runConditionString = runCondition == null ? "" : runCondition.toDbString();
        if (runConditionString.length() > bridge.getMaxStringLength())
            throw new IllegalArgumentException("Cannot insert alarm action because the alarm action run condition string exceeds "
                                               + bridge.getMaxStringLength() + " chars");
        values.append('\'');
        values.append(bridge.escapeDbSpecific(runConditionString));
        values.append('\'');
        values.append(')');
        values.insert(0, sql);

        // The main row and its text rows run on the same connection, and are committed together
        // when commitToDB is true.
        try {
            bridge.executeUpdate(values.toString());
            if (hasLongStatusText)
                insertReportingActionText(record.getRecordID(), "STATUS_TEXT", statusText);
            if (hasLongConfigText)
                insertReportingActionText(record.getRecordID(), "CONFIG_TEXT", configText);
            if (hasLongOutputText)
                insertReportingActionText(record.getRecordID(), "OUTPUT_TEXT", outputText);

            if (commitToDB)
                bridge.commit();

            if (trace.verbose)
                trace.info("Completed inserting RA Record :" + record.toString());
        }
        catch (SQLException e)
        {
            // The retry reruns the full insert. The hasLongText flags set on the record by the
            // first attempt stay set, which matches what the retry sets again.
            if (reestablishConnectionIfNeeded())
            {
                addRARecord(record, commitToDB);
                return;
            }
            else
            {
                notifyUser(e);
                throw bridge.convertException(e);
            }
        }
        if (trace.verbose)
            trace.info("Exiting addRARecord(CoreRARecord) method");
    }

    /**
     * Deletes the text rows before the parent action row and commits both, the same order
     * deleteEventRecord uses.
     */
    public final void deleteRARecord(long recordID) throws DatabaseException
    {
        if (trace.verbose)
            trace.info("Entering deleteRARecord(long) method");

        String raDelete = "Delete From REPORTING_ACTION Where RECORD_ID_ = "+recordID;
        String raTextDelete = "Delete From REPORTING_ACTION_TEXT Where RECORD_ID_ = "+recordID;
        try
        {
            bridge.executeUpdate(raTextDelete);
            bridge.executeUpdate(raDelete);
            bridge.commit();
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded())
            {
                deleteRARecord(recordID);
                return;
            }
            else
            {
                notifyUser(e);
                String msg = "Exception encountered deleting a RA record: ";
                if (trace.general)
                    trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
        finally {
        }
        if (trace.verbose)
            trace.info("Exiting from deleteRARecord(long) method");
    }

    public List selectAllRAs() throws DatabaseException {
        try
        {
            // A null constraint makes getRARecords omit the WHERE clause and return every row.
            return getRARecords(null);
        }
        catch (DatabaseException e)
        {
            if(reestablishConnectionIfNeeded())
                return selectAllRAs();
            else
            {
                notifyUser(e);
                throw e;
            }
        }

    }
    
    public List selectActiveRAs() throws DatabaseException
    {
        // Selects rows with STATUS_CODE_ 1 or 2. The OR needs no parentheses because it is the
        // whole WHERE clause.
        String constraint = " STATUS_CODE_ = 1 OR STATUS_CODE_ = 2";
        try
        {
            return getRARecords(constraint);
        }
        catch (DatabaseException e)
        {
            if(reestablishConnectionIfNeeded())
                return selectActiveRAs();
            else
            {
                notifyUser(e);
                throw e;
            }
        }

    }

    public List selectEventRAs(long eventRecordID) throws DatabaseException
    {
        String constraint = " EVENT_RECORD_ID_ = "+eventRecordID;
        try
        {
            return getRARecords(constraint);
        }
        catch (DatabaseException e)
        {
            if(reestablishConnectionIfNeeded())
                return selectEventRAs(eventRecordID);
            else
            {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Runs the select, maps each row, and closes the statement before loading any full texts. Only
     * records that getRAFromResultSet flagged, because a column held LONG_TEXT_PLACEHOLDER, get
     * the extra text query, which replaces the placeholder with the stored text.
     */
    private final List getRARecords(String constraint) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering getEventRAs(long) method");
        List raList = new ArrayList();
        CoreRARecord aRecord;
        String sql = "SELECT " +raAttributeList +
                            " FROM REPORTING_ACTION ";

        if (constraint != null)
            sql += " WHERE "+constraint;

        Statement stmt = null;
        try {
            try
            {   
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                while (rs.next())
                    raList.add(getRAFromResultSet(rs));

                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (trace.general)
                trace.error("Encountered SQLException ", e);

            throw bridge.convertException(e);
        }
        finally
        {
        }
        
        for (int i = 0; i < raList.size(); i++){
            aRecord = (CoreRARecord) raList.get(i);
            if (aRecord.getHasLongText())
                loadReportingActionText(aRecord);
        }
        if (trace.verbose)
            trace.info("Exiting from getEventRAs(long) method");
        return raList;
    }

    /**
     * Updates the status code and status text, plus one time column that depends on the status.
     * The text is escaped, then cut to the maximum string length, so this path never uses the
     * placeholder or REPORTING_ACTION_TEXT. For example, status 4 gives "...Set STATUS_CODE_ =
     * 4,STATUS_TEXT_ = '...',TIME_END_ = t Where RECORD_ID_ = id".
     */
    public void updateRAStatus(CoreRARecord record) throws DatabaseException {
        int status = record.getStatusCode();
        String statusText = CJIO.cutStringToLength(escapeDbString( record.getStatusText() ), bridge.getMaxStringLength());
        
        StringBuffer buff = new StringBuffer("Update REPORTING_ACTION Set ");
        buff.append("STATUS_CODE_ = ").append(status);
        buff.append(',');
        
        buff.append("STATUS_TEXT_ = '").append(bridge.escapeDbSpecific(statusText)).append("'");
        
        // 2 = started, 3 to 6 = ended (completed, failed, aborted or discarded)
        if (status == CoreRARecord.RA_EXECUTING){
            // getStartTime() must be non-null for the executing status, and getEndTime() for the
            // status values 3 and above, because their getTime() is called.
            buff.append(',');
            buff.append("TIME_START_ = ").append(record.getStartTime().getTime());
        }
        else if ((status >= 3)){
            buff.append(',');
            buff.append("TIME_END_ = ").append(record.getEndTime().getTime());
        }

        buff.append(" Where RECORD_ID_ = ").append(record.getRecordID());
        try{
            bridge.executeUpdate(buff.toString());
            bridge.commit();
        }
        catch (SQLException e)
        {
            if(reestablishConnectionIfNeeded())
                updateRAStatus(record);
            else
            {
                notifyUser(e);
                if (trace.general)
                    trace.error("Encountered SQLException ", e);

                throw bridge.convertException(e);
            }
        }
    }

    /**
     * Reads the 12 columns in raAttributeList order. Column 3 (TEMPLATE_NAME_) is read and
     * discarded. A placeholder in any of the three text columns sets hasLongText, and the
     * placeholder itself stays as that text until getRARecords loads the real value.
     */
    private final CoreRARecord getRAFromResultSet(ResultSet rs) throws SQLException{
        int column = 1;

        CoreRARecord record = new CoreRARecord();
        record.setRecordID(rs.getLong(column++));
        record.setRAType(rs.getInt(column++));
        rs.getString(column++); //ignored - service name
        record.setEventRecordID(rs.getLong(column++));

        record.setStatusCode(rs.getInt(column++));
        String tempText = rs.getString(column++);

        if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
            record.setHasLongText(true);
        record.setStatusText(unescapeDbString(tempText));

        long tempTime;
        record.setStartTime((tempTime = rs.getLong(column++)) != 0 ? new Date(tempTime) : null);
        record.setEndTime((tempTime = rs.getLong(column++)) != 0 ? new Date(tempTime) : null);

		tempText = rs.getString(column++);
		if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
            record.setHasLongText(true);
        record.setConfigText(unescapeDbString(tempText));

        tempText = rs.getString(column++);
		if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
            record.setHasLongText(true);
        record.setOutputText(unescapeDbString(tempText));

        record.setRALocation(rs.getLong(column++));
        record.setRunCondition( RunCondition.fromDbString( rs.getString(column++) ) );
        return record;
    }

    /**
     * The value is passed through escapeDbString before splitting, as for event text.
     * loadReportingActionText applies unescapeDbString after joining.
     */
    private void insertReportingActionText(long recordID, String name, String value) throws SQLException
    {
        String sql = "Insert into REPORTING_ACTION_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";
        String tmpStr = escapeDbString(value);
        insertTextHelper(sql, recordID, name, tmpStr);
    }

   /**
    * Works like loadRecordText: parts are sorted by name and sequence number, joined per name,
    * unescaped, and handed to setReportingActionText. Only the names found in the table are set;
    * the other texts keep their current value.
    */
   private void loadReportingActionText(CoreRARecord record) throws DatabaseException
    {
        String sql = "SELECT TEXT_NAME_, VALUE_, SEQUENCE_NO_ From REPORTING_ACTION_TEXT Where "+
                "RECORD_ID_ = "+
                record.getRecordID()+
                " GROUP BY TEXT_NAME_, SEQUENCE_NO_, VALUE_" +
                " ORDER BY TEXT_NAME_, SEQUENCE_NO_";

        Statement textStmt = null;
        try {
            try {
                if (trace.verbose)
                    timing = System.currentTimeMillis();

                textStmt = bridge.executeQuery(sql);
                ResultSet textRS = textStmt.getResultSet();
                if (textRS.next()) {
                    // Consecutive rows with the same name are parts of one text value
                    String oldName = textRS.getString(1);
                    String oldValue = textRS.getString(2);
                    if (oldValue == null)
                        oldValue = "";
                    while (textRS.next()) {
                        String newName = textRS.getString(1);
                        String newValue = textRS.getString(2);
                        if (newValue == null)
                            newValue = "";

                        if (newName.equals(oldName)) {
                            oldValue += newValue;
                        }
                        else {
                            setReportingActionText(record, oldName, unescapeDbString(oldValue));
                            oldName = newName;
                            oldValue = newValue;
                        }
                    }
                    setReportingActionText(record, oldName, unescapeDbString(oldValue));
                }
                if (trace.verbose)
                    trace.info("Milliseconds to execute SQL statement: "+(System.currentTimeMillis() - timing));

            }
            finally
            {
                bridge.closeStatement(textStmt);
            }
        }
        catch (SQLException e)
        {
            if (trace.general)
                trace.error("Encountered SQLException ", e);
            throw bridge.convertException(e);
        }
        finally {
        }
    }

    /**
     * Names other than STATUS_TEXT, CONFIG_TEXT and OUTPUT_TEXT are ignored.
     */
    private void setReportingActionText(CoreRARecord record, String name, String value)
    {
        // TODO: Use a hash, to avoid all the string compares
        if (name.equals("STATUS_TEXT"))
            record.setStatusText(value);
        else if (name.equals("CONFIG_TEXT"))
            record.setConfigText(value);
        else if (name.equals("OUTPUT_TEXT"))
            record.setOutputText(value);
    }

    public boolean raExists(long recordID) throws DatabaseException
    {
        // Any returned row means the action exists; no count is read.
        String sql = "Select RECORD_ID_ from REPORTING_ACTION Where RECORD_ID_ = "+recordID;
        Statement stmt = null;
        try
        {
            try
            {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                return rs.next();
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch(SQLException e)
        {
            if (reestablishConnectionIfNeeded())
                return raExists(recordID);
            else
            {
                notifyUser(e);
                if (trace.general)
                    trace.error("Encountered SQLException ", e);

                throw bridge.convertException(e);
            }
        }
        finally
        {
        }
    }

    public final String DONOT_USE_selectWriteDbRA() throws DatabaseException
    {
        try {
           Statement stmt = null;
           try
           {
               String sql = "Select EVENT_TIME_, SOURCE_PATH_, DISPLAY_NAME_, EVENT_STATE_, RA_TEXT_ from WRITE_DB_RA";
               stmt = bridge.executeQuery(sql);
               ResultSet rs = stmt.executeQuery(sql);
               StringBuffer buff = new StringBuffer();
               String newLine = "\r\n";
               while (rs.next())
               {
                   buff.append("Event Time = ").append(rs.getTimestamp(1));
                   buff.append(newLine);
                   buff.append("Source Path = ").append(rs.getString(2));
                   buff.append(newLine);
                   buff.append("Display Name = ").append(rs.getString(3));
                   buff.append(newLine);
                   buff.append("Event State = ").append(rs.getString(4));
                   buff.append(newLine);
                   buff.append("Ra_Text_ = ").append(bridge.getLongString(rs,5));
                   buff.append(newLine);
                   buff.append("---------------------------");
                   buff.append(newLine);
               }
               return buff.toString();
           }
           finally
           {
               bridge.closeStatement(stmt);
           }

        }
        catch (SQLException e)
        {
            if (trace.general)
                trace.error("Exception when selecting from WRITE_DB_RA :", e);
            throw bridge.convertException(e);
        }
        finally
        {
        }
    }

    /**
     * Callback for processEventRecords. Returning false stops the walk after the current record,
     * and an exception thrown here propagates out of processEventRecords.
     */
    public interface EventRecordProcessor {
        boolean process(CoreEventRecord record) throws Exception;
    }


    //===========================================================================
    // Classes for handling replication
    //===========================================================================

    private class EventReplicationProducerImpl extends BaseReplicationProducerImpl implements EventReplicationProducer {
        /**
         * Delegates to the base producer, which calls getReplicationTables and then replicateTable
         * for each table.
         */
        public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
            super.replicateTo(consumer, feedback);
        }

        /**
         * REPORTING_ACTION_TEXT is left out on purpose: replicateReportingActionTable sends its
         * contents as whole texts through consumeRAText. Parent tables come before the tables that
         * reference them.
         */
        protected List getReplicationTables() {
            return Arrays.asList(eventRecordTableDefinition,
                                 eventRecordTextTableDefinition,
                                 reportingActionTableDefinition,
                                 writeDbRaTableDefinition);
        }

        /**
         * Matches by reference against the static definitions. The two text-bearing tables get
         * custom copying, and the others use the base row-by-row copy.
         */
        protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
            if (tableDef == eventRecordTextTableDefinition)
                replicateEventRecordTextTable((EventReplicationConsumer)consumer);
            else if (tableDef == reportingActionTableDefinition)
                replicateReportingActionTable((EventReplicationConsumer)consumer);
            else
                super.replicateTable(tableDef, consumer);
        }

        /**
         * Reads every event text row, sorted by record, name and sequence number.
         * extractRecordText joins the parts back into one value per record and name, and the
         * consumer gets whole values that it may split again for its own string limit. The finally
         * block clears the lookahead so a later run starts fresh.
         */
        private void replicateEventRecordTextTable(EventReplicationConsumer consumer) throws Exception {
            String selectHistoryStr = "Select * From EVENT_RECORD_TEXT Order By RECORD_ID_, TEXT_NAME_, SEQUENCE_NO_";
            consumer.startEventRecordText();
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(selectHistoryStr);
                ResultSet rs = stmt.getResultSet();
                RecordTextEntry entry;
                while((entry = extractRecordText(rs)) != null) {
                    consumer.consumeEventRecordText(entry.recordId, entry.name, entry.value);
                    stepComplete();
                }
            }
            finally {
                doneExtractingRecordText();
                bridge.closeStatement(stmt);
            }
            consumer.finishTable();
        }

        /**
         * Works in two phases. First each row is copied as is, placeholders included, and the IDs
         * of rows holding a placeholder are collected. Then the full text for each collected ID is
         * loaded from REPORTING_ACTION_TEXT and sent through consumeRAText, after every parent row
         * has been written.
         */
        private void replicateReportingActionTable(EventReplicationConsumer consumer) throws Exception {
            ColumnData[] coldata = createColumnData(reportingActionTableDefinition);
            List extTextIds = new ArrayList();
            String selectRASQL = buildMigrationSelectStatement(reportingActionTableDefinition);
            consumer.startTable(reportingActionTableDefinition);
            Statement selectRAStmt = null;
            try
            {
                selectRAStmt = bridge.executeQuery(selectRASQL);
                ResultSet rs = selectRAStmt.getResultSet();
                while (rs.next())
                {
                    boolean progressed = true;
                    for (int i = 0; i < coldata.length;  i++)
                        coldata[i].read(bridge, rs, i+1);

                    // Positions 0, 5, 8 and 9 are RECORD_ID_, STATUS_TEXT_, CONFIG_TEXT_ and
                    // OUTPUT_TEXT_ in reportingActionTableDefinition; they must change if its
                    // column order does.
                    ColumnData.Long recIdColData = (ColumnData.Long) coldata[0];
                    ColumnData.String statusTextColData = (ColumnData.String) coldata[5];
                    ColumnData.String configTextColData = (ColumnData.String) coldata[8];
                    ColumnData.String outputTextColData = (ColumnData.String) coldata[9];

                    if ((statusTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER) ||
                         configTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER) ||
                         outputTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER)) && progressed)
                    {
                        extTextIds.add(new Long(recIdColData.getValue()));
                        progressed = false;
                    }

                    consumer.consumeRow(coldata);
                    if (progressed)
                        stepComplete();
                }
            }
            finally {
                bridge.closeStatement(selectRAStmt);
            }
            consumer.finishTable();

            consumer.startRAText();
            // One record object is reused for every ID. Its texts are reset to null each time, so
            // a text with no stored rows stays null and consumeRAText skips it.
            CoreRARecord rec = new CoreRARecord();
            for (Iterator it = extTextIds.iterator(); it.hasNext();)
            {
                rec.setStatusText(null);
                rec.setConfigText(null);
                rec.setOutputText(null);
                long recordId = ((Long) it.next()).longValue();
                rec.setRecordID(recordId);
                loadReportingActionText(rec);
                consumer.consumeRAText(recordId, rec.getStatusText(), rec.getConfigText(), rec.getOutputText());
            }
            consumer.finishTable();
        }

        //======================================================================================
        // Merges the sequenced parts of each entry in the event record text table into a
        // single value.
        //======================================================================================

        private RecordTextEntry lastEntryPart;

        /**
         * Clears the lookahead entry held between extractRecordText calls.
         */
        private void doneExtractingRecordText() {
            lastEntryPart = null;
        }

        /**
         * Returns one merged entry per call, using lastEntryPart as a one-row lookahead. For rows
         * (1,A,0,"ab"), (1,A,1,"cd"), (1,B,0,"x"): the first call returns (1,A,"abcd") and keeps
         * (1,B,"x") as the lookahead. The second call returns (1,B,"x") at the end of the rows.
         * The third call returns null, which ends the loop.
         */
        private RecordTextEntry extractRecordText(ResultSet rs) throws SQLException {
            RecordTextEntry curEntry = lastEntryPart;
            while (rs.next()) {
                long recordId = rs.getLong(1);
                String name = rs.getString(2);
                int seqNum = rs.getInt(3);
                String value = rs.getString(4);

                if (seqNum == 0) {
                    RecordTextEntry newEntry = new RecordTextEntry();
                    newEntry.recordId = recordId;
                    newEntry.name = name;
                    newEntry.value = value;
                    if (curEntry != null) {
                        lastEntryPart = newEntry;
                        return curEntry;
                    }
                    else
                        curEntry = newEntry;
                }
                else
                    curEntry.value += value;
            }
            lastEntryPart = null;
            return curEntry;
        }

        /**
         * One merged text value: the record ID, the text name, and all of its parts joined in
         * sequence order.
         */
        public class RecordTextEntry {
            public long recordId;
            public String name;
            public String value;
        }
    }


    /**
     * Routes each row by the inherited currentTable. Reporting-action rows go through consumeRaRow
     * so oversized text moves to the text table. WRITE_DB_RA rows go through the base helper that
     * truncates long rows. Every other table uses the base insert.
     */
    private class EventReplicationConsumerImpl extends BaseReplicationConsumerImpl implements EventReplicationConsumer {

        public void consumeRow(ColumnData[] coldata) throws Exception {
            if (currentTable == reportingActionTableDefinition)
                consumeRaRow(coldata);
            else if (currentTable == writeDbRaTableDefinition)
                consumeByTruncatingLongRowsHelper(coldata, currentTableSQL);
            else
                super.consumeRow(coldata);
        }

        /**
         * For each of the three text columns longer than the maximum string length, the full value
         * is saved and the row gets the placeholder instead, so the row fits. The row is inserted
         * with currentTableSQL. The saved texts are then written by consumeRAText, once the parent
         * row exists. This changes the coldata passed in.
         */
        private void consumeRaRow(ColumnData[] coldata) throws Exception {
            long recId;
            String extStatusTextStr = null;
            String extConfigTextStr = null;
            String extOutputTextStr = null;

            PreparedStatement insertRAPS = null;
            try
            {
                insertRAPS = bridge.getPreparedStatement(currentTableSQL);

                ColumnData.Long recIdColData = (ColumnData.Long) coldata[0];
                recId = recIdColData.getValue();

                ColumnData.String statusTextColData = (ColumnData.String) coldata[5];
                if (statusTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extStatusTextStr = statusTextColData.getValue();
                    statusTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                ColumnData.String configTextColData = (ColumnData.String) coldata[8];
                if (configTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extConfigTextStr = configTextColData.getValue();
                    configTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                ColumnData.String outputTextColData = (ColumnData.String) coldata[9];
                if (outputTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extOutputTextStr = outputTextColData.getValue();
                    outputTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                for (int i = 0; i < coldata.length;  i++)
                    bytesWritten += coldata[i].write(bridge, insertRAPS, i+1);
                bridge.executeUpdate(insertRAPS);
            }
			finally {
			    bridge.finishPreparedStatement(insertRAPS);
            }
            // Called after every row, so the base class decides when enough work has built up to
            // commit.
            commitIfNeeded(false);

            consumeRAText(recId, extStatusTextStr, extConfigTextStr, extOutputTextStr);
        }

        /**
         * Needs no setup: the text updates target REPORTING_ACTION rows already written in the
         * first phase.
         */
        public void startRAText() throws Exception {
        }

        /**
         * Each non-null text is written, and its length is added to bytesWritten, which feeds the
         * commit decision in commitIfNeeded.
         */
        public void consumeRAText(long recordId, String statusText, String configText, String outputText) throws Exception {
            if (statusText != null)
            {
                updateExtendedText(recordId, statusText, "Update REPORTING_ACTION Set STATUS_TEXT_ = ? Where RECORD_ID_ = ?", "STATUS_TEXT");
                bytesWritten += statusText.length();
            }
            if (configText != null)
            {
                updateExtendedText(recordId, configText, "Update REPORTING_ACTION Set CONFIG_TEXT_ = ? Where RECORD_ID_ = ?", "CONFIG_TEXT");
                bytesWritten += configText.length();
            }
            if (outputText != null)
            {
                updateExtendedText(recordId, outputText, "Update REPORTING_ACTION Set OUTPUT_TEXT_ = ? Where RECORD_ID_ = ?", "OUTPUT_TEXT");
                bytesWritten += outputText.length();
            }
            commitIfNeeded(false);
        }

        /**
         * A text that fits replaces the placeholder in the column directly, through a prepared
         * update. A longer text leaves the placeholder in place and goes into
         * REPORTING_ACTION_TEXT, so getRAFromResultSet still flags the row and getRARecords later
         * loads the full text.
         */
        private void updateExtendedText(long recordId, String textStr, String updateSqlStmt, String textName) throws SQLException {
            if (textStr.length() <= bridge.getMaxStringLength())
            {
                PreparedStatement ps = null;
                try
                {
                    ps = bridge.getPreparedStatement(updateSqlStmt);
                    ps.setString(1, textStr);
                    ps.setLong(2, recordId);
                    bridge.executeUpdate(ps);
                }
			    finally {
			        bridge.finishPreparedStatement(ps);
                }				
            }
            else
                insertReportingActionText(recordId, textName, textStr);
        }

        /**
         * Passes true to commitIfNeeded before the first text row is written.
         */
        public void startEventRecordText() throws Exception {
            commitIfNeeded(true);
        }

        /**
         * The value is inserted without escapeDbString because it was read from a source text
         * table that already holds escaped text. insertTextHelper splits it again at this bridge's
         * maximum length. The bytesWritten figure is an estimate: 20 plus the name and value
         * lengths.
         */
        public void consumeEventRecordText(long recordId, String name, String value) throws Exception {
            String sql = "Insert into EVENT_RECORD_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";
            insertTextHelper(sql, recordId, name, value);
            bytesWritten += 20+name.length() + value.length();
            commitIfNeeded(false);
        }
    }
}
