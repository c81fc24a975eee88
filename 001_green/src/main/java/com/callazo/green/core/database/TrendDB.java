/*
 * Stores time-stamped trend samples in a relational database and reads them back, building each
 * SQL statement as text and running it through the inherited bridge. Each trend log gets one
 * METADATA row, keyed by a TID taken from the single-row LASTTID counter. Its samples go into
 * TRENDDATA, keyed by TID plus a per-log sequence number, and SEQNUMDATA stores the sequence
 * number of the first sample inserted on each new calendar day. Writers insert rows through
 * insertRecord, then rewrite the metadata row and commit; readers pick rows by date or by sequence
 * ranges derived from the metadata counters and that day index. Deletes trim from the oldest or
 * newest end in committed chunks, and a repair path re-spaces CMnet samples whose timestamps run
 * backwards. The MetaDataObject passed between calls is the in-memory copy of a METADATA row, so
 * its counters must be carried from one call to the next.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.TrendReplicationConsumer;
import com.callazo.green.core.database.replicate.TrendReplicationProducer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Interface for accessing trend data.
 * Trend samples are stored in the TRENDDATA table, described by one METADATA row per trend log,
 * with SEQNUMDATA holding the first sequence number of each day.
 */
public class TrendDB extends BaseDB {

    /**
     * Trace logging instance.
     */
    private static final CJTrace trace = new CJTrace(TrendDB.class);

    /** the database schema */

    private static final String trendDataAttrs = " SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, "
                                               + "DATA_VALUE_, STATUS_FLAGS_ ";
    /**
     * Column order fixes result positions. trendDataAttrs puts SEQUENCENUMBER_ at 1, DATE_STAMP_
     * at 3, RECORD_TYPE_ at 4, DATA_VALUE_ at 5 and STATUS_FLAGS_ at 6, which are the indexes
     * extractRecordFromResultSet and extractTrendDate read. metaDataAttrs lists columns in the
     * order extractMetaData reads as indexes 1 to 11 and insertMetaData writes as values, so
     * reordering it breaks both.
     */
    private static final String metaDataAttrs = " TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, "
                                                + "RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, "
                                                + "SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_ ";
    /**
     * The order matches the values insertSeqNumData writes: TID, the date with its time zeroed,
     * then the sequence number.
     */
    private static final String seqNumDataAttrs = " TID_, DATE_STAMP_, SEQUENCENUMBER_ ";

    /**
     * The four definitions are public and static, and the replication classes below compare them
     * by identity (==) to decide how each table is copied, so they must stay single shared
     * instances.
     */
    public static final DatabaseDefinition.TableDefinition lastTidTableDefinition = new DatabaseDefinition.TableDefinition("LASTTID");
    public static final DatabaseDefinition.TableDefinition metaDataTableDefinition = new DatabaseDefinition.TableDefinition("METADATA");
    public static final DatabaseDefinition.TableDefinition trendDataTableDefinition = new DatabaseDefinition.TableDefinition("TRENDDATA");
    public static final DatabaseDefinition.TableDefinition seqNumDataChildrenTableDefinition = new DatabaseDefinition.TableDefinition("SEQNUMDATA");

    static {
        // LASTTID holds one integer row. The extra insert seeds it with 0, so selectLastTid finds
        // a row and the first trend log created gets TID 0.
        lastTidTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("LASTTID_", false, BaseDB.INTEGER, -1, false));
        lastTidTableDefinition.addExtraStmt("Insert Into LASTTID (LASTTID_) values (0)");
    }

    static {
        // TID_ is the only METADATA column built with the second argument true, and it is the
        // column the TRENDDATA and SEQNUMDATA foreign keys reference.
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TID_", true, BaseDB.INTEGER, -1, false));
        // SOURCEPATH_ has no explicit length; insertMetaData and updateMetaData cut the path to
        // bridge.getMaxStringLength() before writing it.
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SOURCEPATH_", false, BaseDB.STRING, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("OLDESTSAMPLETIME_", false, BaseDB.TIMESTAMP, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("NEWESTSAMPLETIME_", false, BaseDB.TIMESTAMP, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("RECORDCOUNT_", false, BaseDB.INTEGER, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATATYPE_", false, BaseDB.SHORT, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("LASTSEQUENCENUMBER_", false, BaseDB.INTEGER, -1, true));
        // Explicit lengths: PROTOCOLSTRING_ 100, SOURCE_PROPERTY_ 150 and RELATIVE_PATH_ 125.
        // insertMetaData truncates the relative path to the same 125.
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PROTOCOLSTRING_", false, BaseDB.STRING, 100, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SOURCE_PROPERTY_", false, BaseDB.STRING, 150, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("EQUIPMENT_DBID_", false, BaseDB.INTEGER, -1, true));
        metaDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("RELATIVE_PATH_", false, BaseDB.STRING, 125, true));
        // This index backs the lookups by EQUIPMENT_DBID_ in selectMetaData(long, String) and
        // getAllMetaData(long).
        metaDataTableDefinition.addExtraStmt("CREATE INDEX EDBID_IDX ON METADATA(EQUIPMENT_DBID_)");
    }

    static {
        // TRENDDATA rows are identified by TID plus sequence number, because each trend log
        // numbers its own samples from its LASTSEQUENCENUMBER_ counter.
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TID_", true, BaseDB.INTEGER, -1, false));
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SEQUENCENUMBER_", true, BaseDB.INTEGER, -1, false));
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATE_STAMP_", false, BaseDB.TIMESTAMP, -1, true));
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("RECORD_TYPE_", false, BaseDB.SHORT, -1, true));
        // Values are stored as text of up to 50 characters; selectCalculatedTrendData parses them
        // back with Float.parseFloat.
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATA_VALUE_", false, BaseDB.STRING, 50, true));
        trendDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("STATUS_FLAGS_", false, BaseDB.SHORT, -1, true));

        // selectSeqNum names TIDDATE_IDX in its SQL Server index hint, so renaming the index means
        // changing that query too.
        trendDataTableDefinition.addExtraStmt("CREATE INDEX TIDDATE_IDX ON TRENDDATA(TID_, DATE_STAMP_)");     // speed up DB queries
        // Because of the cascade, deleteMetaData also removes every TRENDDATA row of that TID.
        trendDataTableDefinition.addExtraStmt("ALTER TABLE TRENDDATA ADD CONSTRAINT data_f_key FOREIGN KEY (TID_) REFERENCES METADATA(TID_) ON DELETE CASCADE");  // cascade deletes
    }

    static {
        seqNumDataChildrenTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TID_", true, BaseDB.INTEGER, -1, false));
        // insertSeqNumData writes DATE_STAMP_ with hour, minute and second set to zero, so each
        // TID keys at most one row per such day-start value.
        seqNumDataChildrenTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATE_STAMP_", true, BaseDB.TIMESTAMP, -1, false));
        seqNumDataChildrenTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SEQUENCENUMBER_", false, BaseDB.INTEGER, -1, false));

        // The cascade removes SEQNUMDATA rows together with their METADATA row.
        // deleteRecordsHelper and deleteAfterRecordsHelper also delete them explicitly when a log
        // becomes empty.
        seqNumDataChildrenTableDefinition.addExtraStmt("ALTER TABLE SEQNUMDATA ADD CONSTRAINT snum_f_key FOREIGN KEY (TID_) REFERENCES METADATA(TID_) ON DELETE CASCADE");  // cascade deletes
    }


    /**
     * Set to true by insertRecord when a record starts a new day but SEQNUMDATA already has a
     * sequence number on or after that day. It is static, so it is shared by every instance, and
     * nothing in this class resets it.
     */
    public static boolean foundBadTimestamps = false;

    /**
     * Number of sequence numbers read per pass by areCMnetTimestampsBad and fixCMnetTrendData.
     */
    private static int FIXUP_CHUNK_SIZE = 10000;

    // for CMnet fix
    private static Set corruptDiffs = new TreeSet();

    /** Creates a new instance of the TrendDB. */
	public TrendDB() {
        // Tables are registered in the order LASTTID, METADATA, TRENDDATA, SEQNUMDATA, which puts
        // METADATA ahead of the two tables whose foreign-key statements reference it.
        super(TREND_DB);

        dbDefinition.addTable(lastTidTableDefinition);
        dbDefinition.addTable(metaDataTableDefinition);
        dbDefinition.addTable(trendDataTableDefinition);
        dbDefinition.addTable(seqNumDataChildrenTableDefinition);
    }

    /**
     * Each call returns a new producer. As an inner class it uses this instance's bridge and table
     * definitions.
     */
    public TrendReplicationProducer getReplicationProducer() {
        return new TrendReplicationProducerImpl();
    }

    /**
     * Each call returns a new consumer with its own batcher field, so one replication run does not
     * share batch state with another.
     */
    public TrendReplicationConsumer getReplicationConsumer() {
        return new TrendReplicationConsumerImpl();
    }

    /** Commits the current transaction. */
    public void commit() throws DatabaseException {
        // A failed commit is logged when general tracing is on, then rethrown as the
        // DatabaseException produced by bridge.convertException.
        try {
            bridge.commit();
        } catch(SQLException e) {
            String msg = "Exception while commiting to trends database: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
    }

    public void rollback() {
        // Discards the uncommitted statements on the bridge connection; it declares no exception.
        bridge.rollback();
    }

    /** Doubles single quotes so that the text can be placed inside an SQL string literal. */
    private static String escapeQuotes(String text) {
        // Doubles each single quote, so O'Brien becomes O''Brien. A null argument returns null,
        // which StringBuffer.append then writes as the four letters null.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Adds a series of record objects to the database table.
     * @param metadata
     * @param list A list containing CoreTrendRecord objects.
     * @throws DatabaseException if fails.
     */

    public void addRecords(MetaDataObject metadata, List list) throws DatabaseException {
        // A zero oldest time marks a log with no samples yet (createMetaData starts it at the
        // epoch). In that case the oldest time starts at the current time and is lowered to the
        // earliest sample, e.g. records at 10:00 and 09:00 inserted at 11:00 give 09:00.
        try {
            long oldestSampleTime = 0;
            boolean newTrends = false;
            if (metadata.getOldestSampleTime().getTime() == 0) {
                newTrends = true;
                oldestSampleTime = CJIO.currentTimeMillis();
            }
            // The newest time starts from the stored value, so a batch of older samples never
            // moves it backwards; it only rises to the latest timestamp in the list.
            long newestSampleTime = metadata.getNewestSampleTime().getTime();

            Iterator it = list.iterator();
            while (it.hasNext()) {
                CoreTrendRecord record = (CoreTrendRecord) it.next();
                // insertRecord increments the sequence counter on the metadata object and may move
                // its newest time when a new day starts. Those in-memory changes reach the
                // database through updateMetaData below.
                insertRecord(metadata, record);

                long sampleTime = record.getTimestamp().getTime();

                if (sampleTime > newestSampleTime) {
                    newestSampleTime = sampleTime;
                }
                if (newTrends && sampleTime < oldestSampleTime) {
                    oldestSampleTime = sampleTime;
                }
            }

            metadata.setNewestSampleTime(new Date(newestSampleTime));
            // The record count grows by the list size. The inserts and this metadata update become
            // durable together with the single commit that follows.
            metadata.setRecordCount(metadata.getRecordCount() + list.size());
            if (newTrends) {
                metadata.setOldestSampleTime(new Date(oldestSampleTime));
            }
            updateMetaData(metadata);

            commit();
        } catch (Exception ex) {
            // Any exception rolls back the uncommitted inserts and metadata update, but the fields
            // already changed on the MetaDataObject are not restored. SQLExceptions are converted
            // by the bridge; other exceptions are wrapped with their message.
            rollback();
            String msg = "Failed in addRecords: ";
            if (trace.on) {
                trace.error(msg, ex);
            }
            if (ex instanceof SQLException) {
                throw bridge.convertException(msg, (SQLException) ex);
            }
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Adds a single special record to the database table.
     * @param metadata
     * @param record CoreTrendRecord object.
     * @throws DatabaseException if fails.
     */

    public void addSpecialRecord(MetaDataObject metadata, CoreTrendRecord record)
        throws DatabaseException {
        try {
            // Same bookkeeping as addRecords for one record, except that a zero oldest time is
            // replaced by this record's own timestamp rather than by a minimum that starts at the
            // current time.
            insertRecord(metadata, record);

            if (metadata.getOldestSampleTime().getTime() == 0) {
                metadata.setOldestSampleTime(record.getTimestamp());
            }
            if (record.getTimestamp().getTime() > metadata.getNewestSampleTime().getTime()) {
                metadata.setNewestSampleTime(record.getTimestamp());
            }
            metadata.setRecordCount(metadata.getRecordCount() + 1);

            updateMetaData(metadata);

            commit();
        } catch (Exception ex) {
            rollback();

            String msg = "Failed in addSpecialRecord: ";
            if (trace.on) {
                trace.error(msg, ex);
            }
            if (ex instanceof SQLException) {
                throw bridge.convertException(msg, (SQLException) ex);
            }
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Inserts a record to the database table.
     * @param metadataobj
     * @param record trend record object to insert.
     * @throws DatabaseException if fails.
     */

    public void insertRecord(MetaDataObject metadataobj, CoreTrendRecord record)
        throws DatabaseException {

        try {
            // The counter is incremented before the row is written, so sequence numbers follow
            // insertion order, not timestamp order; a last number of 41 gives this row 42.
            int seqnum = metadataobj.incrementAndGetLastSequenceNumber();
            int tid = metadataobj.getTID();
            Date datestamp = record.getTimestamp();
            int rectype = record.getValueType();
            String value = record.getRawValue();
            int statusFlags = record.getStatusFlags();

            insertTrendData(seqnum, tid, datestamp, rectype, value, statusFlags);

            // now update the appropriate fields in the Metadata for the TID
            Date newestSampleTime = metadataobj.getNewestSampleTime();
            // The day index is only touched when this record falls on a different calendar day
            // from the newest sample so far. Within one day the newest time is not moved here;
            // addRecords and addSpecialRecord move it afterwards.
            if (!isSameDay(newestSampleTime, datestamp)) {
                // The result is the smallest indexed sequence number on or after the start of this
                // record's day. -1 means no such day is indexed yet, so this record opens a new
                // day and its sequence number is stored. Any other value means this day or a later
                // one already has an entry, i.e. the timestamp repeated or went backwards, which
                // is only flagged.
                int dbSeqNum = selectSeqNumData(tid, datestamp);
                if (dbSeqNum == -1) {
                    metadataobj.setNewestSampleTime(datestamp);
                    insertSeqNumData(tid, datestamp, seqnum);
                } else {
                    // we got duplicate/corrupt timestamps.
                    // we already have a sequence number for the given day
                    foundBadTimestamps = true;
                }
            }
        } catch (SQLException exc) {
            // After a reconnect the sequence number taken above is handed back and the whole
            // insert is repeated, so the retry reuses the same number. Otherwise the user is
            // notified and the exception converted.
            if (reestablishConnectionIfNeeded()) {
                metadataobj.decrementLastSequenceNumber();
                insertRecord(metadataobj,record);
                return;
            }
            notifyUser(exc);
            if (trace.general) {
                trace.error("SQLException: ", exc);
            }
            throw bridge.convertException(exc);
        }
    }

    /**
     * Adds a series of record objects to the database table.
     *
     * @param metadata
     * @param list A list containing CoreTrendRecord objects.
     * @throws DatabaseException if fails.
     */
    private void insertRecords(MetaDataObject metadata, List list) throws DatabaseException {
        // Inserts each record through insertRecord without changing the record count or
        // committing; fixCMnetTrendData does both afterwards.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            CoreTrendRecord record = (CoreTrendRecord)it.next();
            insertRecord(metadata, record);
        }
    }

    /**
     * Compares year, month and day-of-month in the default time zone, so 23:59 and 00:01 of the
     * next day count as different days. Calendar.setTime throws NullPointerException for a null
     * date.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar isSameDayCal1 = new GregorianCalendar();
        isSameDayCal1.setTime(date1);
        Calendar isSameDayCal2 = new GregorianCalendar();
        isSameDayCal2.setTime(date2);

        return (isSameDayCal1.get(Calendar.YEAR) == isSameDayCal2.get(Calendar.YEAR) &&
                isSameDayCal1.get(Calendar.MONTH) == isSameDayCal2.get(Calendar.MONTH) &&
                isSameDayCal1.get(Calendar.DAY_OF_MONTH) == isSameDayCal2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns all trend data set for the specific TID.
     *
     * @param TID
     * @param startDate
     * @param endDate
     * @param dataSamplesOnly
     * @return the statement holding the selected trend data
     * @throws SQLException if fails.
     */
    private Statement selectUnlimitedTrendData(int TID, Date startDate, Date endDate, boolean dataSamplesOnly)
        throws SQLException {
        // Both date bounds are inclusive and each is optional. dataSamplesOnly keeps RECORD_TYPE_
        // from 1 to 7 inclusive. Ordering by sequence number returns rows in insertion order. The
        // statement is returned open and the caller closes it with bridge.closeStatement.
        StringBuffer buf = new StringBuffer(200);

        buf.append("SELECT " + trendDataAttrs +
                   " FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);
        if (startDate != null) {
            buf.append(" AND DATE_STAMP_ >=");
            buf.append(toTSEscapeFormat(startDate));
        }
        if (endDate != null) {
            buf.append(" AND DATE_STAMP_ <=");
            buf.append(toTSEscapeFormat(endDate));
        }

        if(dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ");
            buf.append(1);
            buf.append(" AND RECORD_TYPE_ <= ");
            buf.append(7);
        }

        buf.append(" ORDER BY SEQUENCENUMBER_");
        return bridge.executeQuery(buf.toString());
    }

    /**
     * Both sequence bounds are exclusive, so minSeqNum 10 and maxSeqNum 15 return rows 11 to 14;
     * callers widen their bounds by one to get inclusive ranges.
     */
    private Statement selectTrendDataBySeq(int TID, int minSeqNum, int maxSeqNum, boolean dataSamplesOnly)
        throws SQLException {
        StringBuffer buf = new StringBuffer(200);

        buf.append("SELECT " + trendDataAttrs +
                   " FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);

        buf.append(" AND SEQUENCENUMBER_ > ");
        buf.append(minSeqNum);
        buf.append(" AND SEQUENCENUMBER_ < ");
        buf.append(maxSeqNum);

        if(dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ");
            buf.append(1);
            buf.append(" AND RECORD_TYPE_ <= ");
            buf.append(7);
        }

        buf.append(" ORDER BY SEQUENCENUMBER_");
        return bridge.executeQuery(buf.toString());
    }

    /**
     * Fetches the single row with exactly this sequence number; the delete helpers use it to read
     * the sample that borders a deleted chunk.
     */
    private Statement selectTrendDataBySeq(int TID, int seqNum)
            throws SQLException {
        StringBuffer buf = new StringBuffer(200);

        buf.append("SELECT " + trendDataAttrs +
                   " FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);

        buf.append(" AND SEQUENCENUMBER_ = ");
        buf.append(seqNum);

        return bridge.executeQuery(buf.toString());
    }

    /**
     * Returns trend data within the given sequence number range, bounded by the given date.
     *
     * @param TID
     * @param minSeqNum
     * @param maxSeqNum
     * @param date
     * @param directionFromStart
     * @param dataSamplesOnly
     * @return the statement holding the selected trend data
     * @throws SQLException if fails.
     */
    private Statement selectLimitedTrendData(int TID, int minSeqNum, int maxSeqNum,
                                  Date date, boolean directionFromStart,
                                  boolean dataSamplesOnly)
        throws SQLException {

        // Adds a one-sided date limit to an exclusive sequence range. directionFromStart true
        // keeps rows at or before the date, which then acts as an end bound; false keeps rows at
        // or after it, acting as a start bound.
        StringBuffer buf = new StringBuffer(250);

        buf.append("SELECT " + trendDataAttrs +
                   " FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);

        buf.append(" AND SEQUENCENUMBER_ > ");
        buf.append(minSeqNum);
        buf.append(" AND SEQUENCENUMBER_ < ");
        buf.append(maxSeqNum);

        buf.append(" AND DATE_STAMP_ ");
        buf.append(directionFromStart ? "<= " : ">= ");
        buf.append(toTSEscapeFormat(date));

        if(dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ");
            buf.append(1);
            buf.append(" AND RECORD_TYPE_ <= ");
            buf.append(7);
        }

        buf.append(" ORDER BY SEQUENCENUMBER_");
        return bridge.executeQuery(buf.toString());

    }

    /**
     * Returns a limited set of the last trend data in the database.
     *
     * @param metadata
     * @param startDate
     * @param endDate
     * @param limitNumOfRecords
     * @param nSeqNum
     * @param dataSamplesOnly
     * @return the statement holding the selected trend data
     * @throws SQLException if fails.
     */
    private Statement selectTrendDataFromEnd(MetaDataObject metadata, Date startDate , Date endDate,
                           int limitNumOfRecords, int nSeqNum,
                           boolean dataSamplesOnly)
        throws SQLException {

        int maxSeqNum;

        // Without a given sequence number, the exclusive upper bound is the smallest sequence
        // number dated after endDate. When endDate is null or no later row exists, it falls back
        // to last + 1, so the newest record is included.
        if (nSeqNum == -1) {
            maxSeqNum = selectSeqNum(metadata.getTID(), endDate, true, 
                metadata.getLastSequenceNumber() + 1);
        } else {
            maxSeqNum = nSeqNum;
        }

        // Subtracting limit + 1 leaves exactly limit sequence numbers inside the open interval:
        // max 101 with limit 10 gives min 90 and rows 91 to 100. With dataSamplesOnly, or with
        // gaps in the numbering, fewer rows can come back.
        int minSeqNum = maxSeqNum - limitNumOfRecords - 1;

        if (startDate != null) {
            return selectLimitedTrendData(metadata.getTID(), minSeqNum, maxSeqNum,
                startDate, false, dataSamplesOnly);
        } else {
            return selectTrendDataBySeq(metadata.getTID(), minSeqNum,
                maxSeqNum, dataSamplesOnly);
        }
    }

    private Statement selectTrendDataFromStart(MetaDataObject metadata, Date startDate , Date endDate,
                           int limitNumOfRecords, int nSeqNum,
                           boolean dataSamplesOnly)
        throws SQLException {

        // Starting from a date, the exclusive lower bound is the largest sequence number dated
        // before startDate. The default last − count is one below the oldest stored sample (oldest
        // = last − count + 1); e.g. last 100 and count 50 give 50.
        int minSeqNum;

        if (nSeqNum == -1) {
            minSeqNum = selectSeqNum(metadata.getTID(), startDate, false,
                metadata.getLastSequenceNumber() - metadata.getRecordCount());
        } else {
            minSeqNum = nSeqNum;
        }

        // Adding limit + 1 mirrors selectTrendDataFromEnd: min 50 with limit 10 gives max 61 and
        // rows 51 to 60.
        int maxSeqNum = minSeqNum + limitNumOfRecords + 1;

        if (endDate != null) {
            return selectLimitedTrendData(metadata.getTID(), minSeqNum, maxSeqNum,
                endDate, true, dataSamplesOnly);
        } else {
            return selectTrendDataBySeq(metadata.getTID(), minSeqNum,
                maxSeqNum, dataSamplesOnly);
        }
    }

    private int selectSeqNum(int TID, Date date, boolean isMinimum, int defaultValue)
            throws SQLException {

        // A null date returns the default without querying.
        if (date == null) {
            return defaultValue;
        }
        Statement stmt = null;
        try {
            StringBuffer buf = new StringBuffer(150);
            buf.append("SELECT ");
            // isMinimum picks MIN over rows strictly after the date; otherwise MAX over rows
            // strictly before it. Either way the result is used as an exclusive bound.
            buf.append(isMinimum ? "MIN" : "MAX");
            buf.append("(SEQUENCENUMBER_)");
            buf.append(" FROM TRENDDATA ");

            // The index hint is added only for these two bridge types; other databases get the
            // query without it.
            if (bridge instanceof SQLServerBridge || bridge instanceof MSDEBridge) {
                // force use of the TID/date index on SQL Server
                buf.append("WITH (INDEX (TIDDATE_IDX)) ");
            }

            buf.append("WHERE TID_ = ");
            buf.append(TID);

            buf.append(" AND DATE_STAMP_ ");
            buf.append(isMinimum ? "> " : "< ");
            buf.append(toTSEscapeFormat(date));

            CJTimer timer = null;
            // The timer is created only when detail tracing is on, and its only use is guarded by
            // the same flag.
            if (trace.detail) {
                timer = new CJTimer();
            }
            stmt = bridge.executeQuery(buf.toString());
            ResultSet rs = stmt.getResultSet();
            if (trace.detail) {
                trace.info("Time to execute query :" + timer.elapsed());
            }


            // An aggregate over no rows still returns one row holding NULL. getInt then yields 0
            // and wasNull sends the default back instead.
            if (!rs.next()) {
                return defaultValue;
            }
            int tmpSeq = rs.getInt(1);
            return rs.wasNull() ? defaultValue : tmpSeq;
        } finally {
            // The statement is closed on every exit, including the early returns above.
            bridge.closeStatement(stmt);
        }
    }

    /**
     * Returns a limited set of trend data from the database.
     * The limit is expressed as a number, so that only that number of records
     * are returned.
     *
     * @param metadata
     * @param startDate
     * @param endDate
     * @param limitNumOfRecords
     * @param directionFromStart
     * @param dataSamplesOnly
     * @param nSeqNum
     * @return the response holding the selected trend records
     * @throws DatabaseException if fails.
     */
    //todo: use of startDate, endDate should be further optimized
    public TrendResponseObject getTrendsDataSet(MetaDataObject metadata, Date startDate, Date endDate,
                           int limitNumOfRecords,
                           boolean directionFromStart, boolean dataSamplesOnly,
                           int nSeqNum)
        throws DatabaseException {

        // A limit of 0 means no count limit, and the query then needs both dates. Any other limit
        // reads a sequence window in the chosen direction.
        if (limitNumOfRecords == 0 && (startDate == null || endDate == null)) {
            throw new IllegalArgumentException("Start time and end time should be specified when number of records is 0.");
        }

        TrendResponseObject trendresponseobj = new TrendResponseObject();
        List records = null;
        Statement stmt = null;

        try {
            try {
                if (limitNumOfRecords == 0) {
                    stmt = selectUnlimitedTrendData(metadata.getTID(), startDate, endDate, dataSamplesOnly);
                } else {
                    if (directionFromStart) {
                        stmt = selectTrendDataFromStart(metadata, startDate, endDate, limitNumOfRecords, nSeqNum, dataSamplesOnly);
                    } else {
                        stmt = selectTrendDataFromEnd(metadata, startDate, endDate, limitNumOfRecords, nSeqNum, dataSamplesOnly);
                    }
                }

                records = extractRecordsFromResultSet(stmt.getResultSet());
                trendresponseobj.setResultList(records);
            } finally {
                // The statement is closed before the SQLException reaches the handler below, so
                // the retry opens a new one.
                bridge.closeStatement(stmt);
            }

        } catch ( SQLException ex) {
            // After a reconnect the whole request is repeated with the same arguments.
            if (reestablishConnectionIfNeeded()) {
                return getTrendsDataSet(metadata,startDate,endDate,limitNumOfRecords,directionFromStart,dataSamplesOnly,nSeqNum);
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        } 
        // Bookends compare the result with the stored range. With last 100 and count 50, the
        // oldest stored number is 51. A first record above 51 sets the first bookend, and a last
        // record below 100 sets the last bookend, so a result of 60 to 70 sets both. An empty
        // result sets neither.
        if ( !records.isEmpty() ) {
            CoreTrendRecord firstRecord = (CoreTrendRecord)records.get(0) ;
            int lastSeqNum = metadata.getLastSequenceNumber();
            int recordCount = metadata.getRecordCount();

            if ( firstRecord.getSequenceNumber() > (lastSeqNum - recordCount + 1) ) {
                trendresponseobj.setFirstBookend();
            }

            CoreTrendRecord lastRecord = (CoreTrendRecord)records.get(records.size() - 1) ;
            if ( lastRecord.getSequenceNumber() < lastSeqNum) {
                trendresponseobj.setLastBookend();
            }
        }
        return trendresponseobj;
    }

    private List extractRecordsFromResultSet(ResultSet resultset) throws SQLException
    {
        // Creates one new record per row, keeping the order of the result set.
        List list = new ArrayList();
        while (resultset.next()) {
            CoreTrendRecord record = new CoreTrendRecord();
            extractRecordFromResultSet(resultset, record);
            list.add(record);
        }
        return list;
    }

    private void extractRecordFromResultSet(ResultSet resultset, CoreTrendRecord record)
        throws SQLException
    {
        // Reads by position per trendDataAttrs and skips column 2 (TID_). The given record is
        // filled in place, which lets toXml reuse one object for every row.
        int seqNum = resultset.getInt(1);
        record.setSequenceNumber(seqNum);

        Date tempdate = resultset.getTimestamp(3);
        record.setTimestamp(tempdate);

        int valueType = resultset.getInt(4);
        String dataValue = resultset.getString(5);
        record.setRawValue(valueType, dataValue);

        int statusFlags = resultset.getInt(6);
        record.setStatusFlags(statusFlags);
    }

    /**
     * Computes the requested calculations over the real-valued samples of the given trend
     * that lie within the specified time range. A null bound leaves that side open.
     *
     * @param metadata
     * @param startDate
     * @param endDate
     * @param calcs
     * @throws DatabaseException
     */
    //todo: use of startDate, endDate should be further optimized
    public Object[] selectCalculatedTrendData(MetaDataObject metadata, Date startDate , Date endDate, 
        TrendHistorianService.CalculationType[] calcs)
        throws DatabaseException 
    {
        int count = 0;
        // Minimum starts at +∞ and maximum at −∞. With no matching rows the results are count 0,
        // total 0.0, and min/max samples holding the infinities with null dates.
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        Date minDate = null;
        Date maxDate = null;
        double total = 0.0;

        try {
            Statement stmt = null;
            try {
                StringBuffer buf = new StringBuffer(200);
                // Only RECORD_TYPE_ 2 rows are read. The start bound is inclusive and the end
                // bound exclusive, unlike selectUnlimitedTrendData, where both are inclusive.
                buf.append("SELECT DATA_VALUE_, DATE_STAMP_");

                buf.append(" FROM TRENDDATA WHERE TID_ =" ).append(metadata.getTID());
                if (startDate != null) {
                    buf.append(" AND DATE_STAMP_ >=" ).append(toTSEscapeFormat(startDate));
                }
                if(endDate != null) {
                    buf.append(" AND DATE_STAMP_ <" ).append(toTSEscapeFormat(endDate));
                }
                buf.append(" AND RECORD_TYPE_ = ").append(2);

                stmt = bridge.executeQuery(buf.toString());
                ResultSet rs = stmt.getResultSet();

                while (rs.next()) {
                    // A DATA_VALUE_ that Float.parseFloat cannot read throws
                    // NumberFormatException, which this method does not catch.
                    float value = Float.parseFloat(rs.getString(1));
                    count++;
                    total += value;
                    // Strict comparisons keep the first row read among equal values. The query has
                    // no ORDER BY, so which row that is depends on the database.
                    if (value < minimum) {
                        minimum = value;
                        minDate = rs.getTimestamp(2);
                    }
                    if (value > maximum) {
                        maximum = value;
                        maxDate = rs.getTimestamp(2);
                    }
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex) {
            // After a reconnect the calculation starts over with fresh counters.
            if (reestablishConnectionIfNeeded()) {
                return selectCalculatedTrendData(metadata,startDate,endDate,calcs);
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }

        // Results line up index by index with calcs. Types are matched by identity against the
        // four constants, and any other type leaves a null entry.
        Object[] results = new Object[calcs.length];
        for (int i = 0; i < calcs.length; i++) {
            TrendHistorianService.CalculationType type = calcs[i];
            if (type == TrendHistorianService.CALC_COUNT) {
                results[i] = new Integer(count);
            } else if (type == TrendHistorianService.CALC_MINIMUM) {
                results[i] = new TrendSample(minimum, minDate);
            } else if (type == TrendHistorianService.CALC_MAXIMUM) {
                results[i] = new TrendSample(maximum, maxDate);
            } else if (type == TrendHistorianService.CALC_TOTAL) {
                results[i] = new Double(total);
            }
        }
        
        return results;
    }

    /**
     * Returns the MetaDataObject from the database that matches the given trend log source path.
     * If no metadata record exists and createIfNeeded is set, one is created in the metadata table.
     *
     * @param session
     * @param trendLogSourcePath
     * @param createIfNeeded
     * @throws DatabaseException if fails.
     */
    public MetaDataObject selectMetaData(CoreDataSession session, String trendLogSourcePath, boolean createIfNeeded)
        throws DatabaseException {

        if (trace.general) {
            trace.info("Finding MetaData object: " + trendLogSourcePath);
        }

        CoreNode nodeTrendLog;
        long eqDbid;
        String relativePath;

        try {
            // The path is resolved to a node, then to its equipment's dbid and the node's path
            // relative to that equipment; these form the preferred lookup key.
            CoreNode root = session.getRoot();
            nodeTrendLog = root.evalToNode(trendLogSourcePath);

            CoreNode nodeEquipment = nodeTrendLog.findMyEquipment();
            eqDbid = nodeEquipment.getDbid();

            relativePath = nodeTrendLog.getRelativePath(nodeEquipment);

            if (trace.general) {
                trace.info("Equipment dbid: " + Long.toString(eqDbid) + "  Relative path: " + relativePath);
            }
        } catch (CJException ex) {
            String msg = "Could not get MetaData object: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            // A CJException while resolving the path becomes a DatabaseException, and no metadata
            // is created.
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }

        // Check whether it's in the DB
        MetaDataObject mdo = selectMetaData(eqDbid, relativePath);
        if (mdo != null)
            return mdo;

        // See if it's in the DB without the equipment attributes
        mdo = selectMetaData(trendLogSourcePath);
        if (mdo != null)
        {
            // Found under the full source path: the equipment dbid is attached and written with
            // updateMetaData. No commit is issued in this method.
            mdo.setEquipmentDbid(eqDbid);
            updateMetaData(mdo);
            return mdo;
        }

        // Not in DB, create one, if desired
        if (createIfNeeded)
        {
            if (trace.general) {
                trace.info("MetaData object NOT found! Creating one...");
            }

            try {
                // createMetaData commits the new row itself, including the advanced LASTTID
                // counter.
                return createMetaData(nodeTrendLog, trendLogSourcePath, eqDbid, relativePath);
            } catch (DatabaseException e) {
                // After a reconnect the whole resolution is repeated, so lookups run again before
                // creating anything.
                if (reestablishConnectionIfNeeded()) {
                    return selectMetaData(session,trendLogSourcePath,createIfNeeded);
                }
                notifyUser(e);
                throw e;
            } catch (TrendHistorianServiceException e) {
                if (trace.general) {
                    trace.error("Could not get Trend Log source property: ", e);
                }
                // A failure reading the trend log's source property is wrapped as a
                // DatabaseException.
                throw new DatabaseException(e.getMessage(), e);
            }
        } else
            return null;
    }

    /**
     * Returns a MetaDataObject that matches the given equipment dbid and relative
     * trend log path within that equipment.
     *
     * @param eqDbid
     * @param relativePath
     * @throws DatabaseException
     */
    private MetaDataObject selectMetaData(long eqDbid, String relativePath)
        throws DatabaseException {

        // Both values are written into the SQL text, with quotes in the relative path doubled.
        // selectMetaDataHelper returns only the first matching row.
        StringBuffer buf = new StringBuffer(200);
        buf.append("SELECT " + metaDataAttrs +
                   " FROM METADATA WHERE EQUIPMENT_DBID_ =");
        buf.append(eqDbid);
        buf.append(" AND RELATIVE_PATH_ ='");
        buf.append(escapeQuotes(relativePath));
        buf.append('\'');
        return selectMetaDataHelper(buf.toString());
    }

    /**
     * Returns a MetaDataObject that matches the given trend log source path.
     *
     * @param trendLogSourcePath
     * @throws DatabaseException
     */
    private MetaDataObject selectMetaData(String trendLogSourcePath)
        throws DatabaseException {

        // Matches the stored SOURCEPATH_ exactly, with quotes doubled.
        StringBuffer buf = new StringBuffer(200);
        buf.append("SELECT " + metaDataAttrs +
                   " FROM METADATA WHERE SOURCEPATH_ = '");
        buf.append(escapeQuotes(trendLogSourcePath));
        buf.append('\'');
        return selectMetaDataHelper(buf.toString());
    }

    /**
     * Returns the first row as a MetaDataObject, or null when there is none. After a reconnect the
     * same SQL is run again.
     */
    private MetaDataObject selectMetaDataHelper(String sql) throws DatabaseException {
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    if (trace.general) {
                        trace.info("MetaData object found!");
                    }

                    return extractMetaData(rs);
                }
                else
                {
                    if (trace.general) {
                        trace.info("MetaData object not found!");
                    }
                    return null;
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex ) {
            if (reestablishConnectionIfNeeded()) {
                return selectMetaDataHelper(sql);
            }
            notifyUser(ex);

            String msg = "Could not get MetaData object: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            throw bridge.convertException(msg, ex);
        }
    }

    /**
     * Creates MetaData object for the given trend log node.
     *
     * @param nodeTrendLog
     * @param strSourcePath
     * @param lEquipmentDbid
     * @param strRelativePath
     * @throws DatabaseException
     * @throws TrendHistorianServiceException
     */
    private MetaDataObject createMetaData(CoreNode nodeTrendLog, String strSourcePath,
        long lEquipmentDbid, String strRelativePath)
        throws DatabaseException, TrendHistorianServiceException {

        if (trace.general) {
            trace.info("Creating MetaData object: " + strSourcePath);
        }

        // A new log starts with epoch times, which addRecords and addSpecialRecord read as "no
        // samples yet". It also starts with count 0 and last sequence number 0, so its first
        // record gets 1.
        Date epochTime = new Date(0);
        String strSourceProperty = "";
        // The source property is read only for node type 252; every other node type stores an
        // empty string.
        if (nodeTrendLog.getNodeType() == 252) {
            strSourceProperty = TrendHistorianService.getTrendLogSourceProperty(nodeTrendLog);
        }

        MetaDataObject metadata = new MetaDataObject();
        metadata.setTrendLogSourcePath(strSourcePath);
        metadata.setNewestSampleTime(epochTime);
        metadata.setOldestSampleTime(epochTime);
        metadata.setRecordCount(0);
        metadata.setDataType(0);
        metadata.setLastSequenceNumber(0);
        // Categories are checked in order and the first match sets the protocol; anything else is
        // stored as other.
        if (nodeTrendLog.isInCategory(256)) {
            metadata.setProtocolString("bacnet");
        } else if (nodeTrendLog.isInCategory(524288)) {
            metadata.setProtocolString("cmnet");
        } else {
            metadata.setProtocolString("other");
        }
        metadata.setSourceProperty(strSourceProperty);
        metadata.setEquipmentDbid(lEquipmentDbid);
        metadata.setRelativePath(strRelativePath);

        try {
            // insertMetaData assigns the TID and advances LASTTID; the commit makes the row and
            // the counter durable together.
            insertMetaData(metadata);
            bridge.commit();

            if (trace.general) {
                trace.info("MetaData object created successfully!");
            }
            if (trace.general) {
                trace.info("Source property: " + metadata.getSourceProperty());
            }

            return metadata;
        } catch ( SQLException ex ) {
            if (trace.general) {
                trace.error("SQLException: ", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    public void insertMetaData(MetaDataObject mdo) throws DatabaseException
    {
        // The source path is cut to the bridge's maximum string length. A relative path over 125
        // characters is reported through CJProduct.logFault and cut to 125, the RELATIVE_PATH_
        // column length.
        String strSourcePath = CJIO.cutStringToLength(mdo.getTrendLogSourcePath(), bridge.getMaxStringLength());
        String strRelativePath = mdo.getRelativePath();
        if (strRelativePath != null && strRelativePath.length() > 125)
        {
            CJProduct.logFault("Relative path to trend source (from equipment) is greater than 125.  Trend metadata will not be written correctly.");
            strRelativePath = strRelativePath.substring(0, 125);
        }

        try {

            // The TID is the counter's current value, and the counter is set one higher after the
            // insert: LASTTID 7 gives this row TID 7 and leaves 8. The TID is stored on the object
            // before the insert runs.
            int lastTidResult = selectLastTid();
            mdo.setTID(lastTidResult);

            StringBuffer buf = new StringBuffer(300);
            buf.append("INSERT INTO METADATA (" + metaDataAttrs + " ) VALUES (");
            buf.append(lastTidResult); buf.append(",'");
            buf.append(escapeQuotes(strSourcePath)); buf.append("',");
            buf.append(toTSEscapeFormat(mdo.getOldestSampleTime())); buf.append(',');
            buf.append(toTSEscapeFormat(mdo.getNewestSampleTime())); buf.append(',');
            buf.append(mdo.getRecordCount()); buf.append(',');
            buf.append(mdo.getDataType()); buf.append(',');
            buf.append(mdo.getLastSequenceNumber()); buf.append(",'");
            buf.append(escapeQuotes(mdo.getProtocolString())); buf.append("','");
            buf.append(escapeQuotes(mdo.getSourceProperty())); buf.append("',");
            buf.append(mdo.getEquipmentDbid()); buf.append(",'");
            // A null relative path is stored as an empty string.
            buf.append(strRelativePath == null ? "" : escapeQuotes(strRelativePath)); buf.append("')");

            bridge.executeUpdate(buf.toString());
            updateLastTid(lastTidResult + 1);

        } catch (SQLException e) {
            // A retry reads LASTTID again, so it takes whatever value the counter holds after the
            // reconnect.
            if (reestablishConnectionIfNeeded()) {
                insertMetaData(mdo);
                return;
            }
            notifyUser(e);
            throw bridge.convertException(e);
        }
    }

    /**
     * Updates the property values of the given MetaDataObject.
     *
     * @param metadata
     * @throws DatabaseException if fails.
     */
    public void updateMetaData(MetaDataObject metadata)
        throws DatabaseException {

        // Rewrites times, count, last sequence number, equipment dbid, source path and source
        // property for the row with this TID. TID_, DATATYPE_, PROTOCOLSTRING_ and RELATIVE_PATH_
        // are left as stored. No commit is issued; callers commit.
        if (trace.general) {
            trace.info("Updating MetaData object: " + metadata.getTrendLogSourcePath());
        }

        // normalize the source path.
        String strSourcePath = CJIO.cutStringToLength(metadata.getTrendLogSourcePath(), bridge.getMaxStringLength());

        StringBuffer buf = new StringBuffer(200);
        buf.append("UPDATE METADATA SET OLDESTSAMPLETIME_ =");
        buf.append(toTSEscapeFormat(metadata.getOldestSampleTime()));
        buf.append(", NEWESTSAMPLETIME_ =");
        buf.append(toTSEscapeFormat(metadata.getNewestSampleTime()));

        buf.append(", RECORDCOUNT_ =");
        buf.append(metadata.getRecordCount());
        buf.append(", LASTSEQUENCENUMBER_ =");
        buf.append(metadata.getLastSequenceNumber());
        buf.append(", EQUIPMENT_DBID_ =");
        buf.append(metadata.getEquipmentDbid());

        buf.append(", SOURCEPATH_ = ");
        buf.append("'");
        buf.append(escapeQuotes(strSourcePath));
        buf.append("'");

        buf.append(", SOURCE_PROPERTY_ = ");
        buf.append("'");
        buf.append(escapeQuotes(metadata.getSourceProperty()));
        buf.append("'");

        buf.append(" WHERE METADATA.TID_=" );
        buf.append(metadata.getTID());

        try {
            bridge.executeUpdate(buf.toString());
        } catch (SQLException ex) {
            // After a reconnect the same update is repeated.
            if (reestablishConnectionIfNeeded()) {
                updateMetaData(metadata);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException: ", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    /**
     * Extracts metadata from the result set.
     *
     * @param rs
     * @throws SQLException if fails.
     */
    private MetaDataObject extractMetaData(ResultSet rs) throws SQLException {

        MetaDataObject metadata = new MetaDataObject();

        // Reads columns by position in metaDataAttrs order.
        metadata.setTID(rs.getInt(1));
        metadata.setTrendLogSourcePath(rs.getString(2));
        metadata.setOldestSampleTime(rs.getTimestamp(3));
        metadata.setNewestSampleTime(rs.getTimestamp(4));
        metadata.setRecordCount(rs.getInt(5));
        metadata.setDataType(rs.getInt(6));
        metadata.setLastSequenceNumber(rs.getInt(7));
        metadata.setProtocolString(rs.getString(8));
        metadata.setSourceProperty(rs.getString(9));
        // EQUIPMENT_DBID_ is read with getDouble and cast to long.
        metadata.setEquipmentDbid((long)rs.getDouble(10));
        metadata.setRelativePath(rs.getString(11));

        return metadata;
    }

    /**
     * Extracts List of MetaDatObjects from the result set.
     *
     * @param rs
     * @throws SQLException if fails.
     */
    private List extractListMetaData(ResultSet rs) throws SQLException {
        // Returns one MetaDataObject per row, in result order, or an empty list.
        List list = new ArrayList();

        while (rs.next()) {
            list.add(extractMetaData(rs));
        }

        return list;
    }

    /**
     * Inserts a Trend Data record into the database.
     * @param seqnum
     * @param tid
     * @param datestamp
     * @param rectype
     * @param value
     * @param statusFlags
     * @throws SQLException if fails.
     */

    private void insertTrendData(int seqnum, int tid, Date datestamp, int rectype, String value,
                              int statusFlags)
        throws SQLException {

        // Writes one row per call with the value quoted and its quotes doubled; nothing is
        // committed here.
        StringBuffer buf = new StringBuffer(100);
        buf.append("INSERT INTO TRENDDATA (" + trendDataAttrs + " ) VALUES (");
        buf.append(seqnum); buf.append(',');
        buf.append(tid); buf.append(',');
        buf.append(toTSEscapeFormat(datestamp)); buf.append(',');
        buf.append(rectype); buf.append(",'");
        buf.append(escapeQuotes(value)); buf.append("',");
        buf.append(statusFlags);
        buf.append(')');

        bridge.executeUpdate(buf.toString());
    }

    /**
     * Updates LastTid record in the database.
     * @throws SQLException
     */

    private void updateLastTid(int newLastTID) throws SQLException {
        // Overwrites the single LASTTID row.
        String stmtUpdate = "UPDATE LASTTID SET LASTTID_ = " + newLastTID;
        bridge.executeUpdate(stmtUpdate);
    }

    /**
     * Reads the counter row seeded by the table definition.
     */
    private int selectLastTid()
        throws SQLException {
        String stmtSelect = "SELECT LASTTID_ FROM LASTTID";
        Statement stmt = null;
        try {
            stmt = bridge.executeQuery(stmtSelect);
            ResultSet rs = stmt.getResultSet();

            if (rs.next()) {
                return rs.getInt(1);
            } else {
                if (trace.general) {
                    trace.error("corrupt database: last Tid field should be set to zero");
                }
                // A missing row throws the unchecked CJRuntimeException, which the SQLException
                // handlers of callers do not catch.
                throw new CJRuntimeException("corrupt database");
            }
        } finally {
            bridge.closeStatement(stmt);
        }
    }

    /**
     * Column 3 of trendDataAttrs is DATE_STAMP_.
     */
    private Date extractTrendDate(ResultSet resultset) throws SQLException {
        return resultset.getTimestamp(3);
    }

    /**
     * Through the foreign keys' ON DELETE CASCADE, this also removes the TID's TRENDDATA and
     * SEQNUMDATA rows.
     */
    private void deleteMetaData(int TID) throws SQLException {
        String stmtUpdate = "DELETE FROM METADATA WHERE TID_ =" + TID;
        bridge.executeUpdate(stmtUpdate);
    }

    /**
     * BETWEEN includes both ends, unlike selectTrendDataBySeq. The count returned by
     * executeUpdateNow is what callers subtract from the record count.
     */
    private int deleteRecordsInSeqNumRange(int tid, int startSeqNum, int endSeqNum) throws SQLException {
        StringBuffer buf = new StringBuffer(100);
        buf.append("DELETE FROM TRENDDATA WHERE TID_ = ");
        buf.append(tid);
        buf.append(" AND SEQUENCENUMBER_ BETWEEN ");
        buf.append(CJIO.numToString(startSeqNum));
        buf.append(" AND ");
        buf.append(CJIO.numToString(endSeqNum));
        return bridge.executeUpdateNow(buf.toString());
    }

    /**
      * Delete all data records related to the given MetaDataObject
      * from the database.
      *
      * @param metadata
      * @throws DatabaseException if fails.
      */
    public void deleteAllRecords(MetaDataObject metadata) throws DatabaseException {
        // -1 means no time bound; getNewestExpiredSeqNum then returns the last sequence number, so
        // the whole log is deleted.
        deleteRecords(metadata, -1);
    }

    /**
      * Delete data records related to the given MetaDataObject
      * from the database up to the given time.
      *
      * @param metadata
      * @param beforeTime
      * @throws DatabaseException if fails.
      */
    public void deleteRecords(MetaDataObject metadata, long beforeTime) throws DatabaseException {
        try {
            // Chunks are deleted until the helper reports reaching the target, each chunk in its
            // own commit. With last 25000, count 25000 and target 25000, the chunks end at 10000,
            // 20000 and 25000. A target of −1 ends the loop at once.
            int newestExpiredSeqNum = getNewestExpiredSeqNum(metadata, beforeTime);
            int lastestExpiredSeqNum = -1;
            while (lastestExpiredSeqNum != newestExpiredSeqNum) {
                lastestExpiredSeqNum = deleteRecordsHelper(metadata, newestExpiredSeqNum);
            }
        } catch (SQLException ex) {
            // After a reconnect the target is recomputed from the metadata, so chunks already
            // committed are not deleted twice.
            if (reestablishConnectionIfNeeded()) {
                deleteRecords(metadata, beforeTime);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("deleteRecords Failed: ", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    public boolean deletePartialRecords(MetaDataObject metadata, int newestExpiredSeqNum) throws DatabaseException {
        try {
            // A negative target means nothing has expired.
            if (newestExpiredSeqNum < 0) {
                return false;
            }

            // Deletes one chunk only and returns true while more expired records remain, letting
            // the caller spread the work over several calls.
            int lastestExpiredSeqNum = deleteRecordsHelper(metadata, newestExpiredSeqNum);
            return lastestExpiredSeqNum != newestExpiredSeqNum;
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return deletePartialRecords(metadata, newestExpiredSeqNum);
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("deletePartialRecords Failed: ", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    public boolean deletePartialAfterRecords(MetaDataObject metadata, int referenceSeqNum) throws DatabaseException {
        try {
            // A negative reference means nothing to delete.
            if (referenceSeqNum < 0) {
                return false;
            }

            // Deletes one chunk from the newest end and returns true while the chunk's lower end
            // is still above the reference, i.e. more remain.
            int smallestDeletedSeqNum = deleteAfterRecordsHelper(metadata, referenceSeqNum);
            return smallestDeletedSeqNum != referenceSeqNum;
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return deletePartialAfterRecords(metadata, referenceSeqNum);
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("deletePartialAfterRecords Failed: ", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    public int getNewestExpiredSeqNum(MetaDataObject metadata, long beforeTime) throws DatabaseException {
        int tid = metadata.getTID();
        int newestExpiredSeqNum;

        // Only a bounded time that is older than the newest sample needs the day index; otherwise
        // every record counts as expired.
        if (beforeTime != -1 && metadata.getNewestSampleTime().getTime() > beforeTime) {
            try {
                // Gets the first sequence number indexed on or after the day of beforeTime;
                // records below it belong to earlier days, so expiry works in whole days.
                newestExpiredSeqNum = selectSeqNumData(tid, new Date(beforeTime));
            } catch (DatabaseException e) {
                if (reestablishConnectionIfNeeded()) {
                    return getNewestExpiredSeqNum(metadata, beforeTime);
                } else {
                    notifyUser(e);
                    throw e;
                }
            }
            // Compares with the oldest stored number. With oldest 51 and a day start of 80, the
            // newest expired number is 79. A day start at or below 51, or −1 for no indexed day,
            // gives −1: nothing expires.
            int startSeqNum = metadata.getLastSequenceNumber() - metadata.getRecordCount() + 1;
            if (newestExpiredSeqNum <= startSeqNum) {
                newestExpiredSeqNum =  -1;
            } else {
                newestExpiredSeqNum--;
            }
        } else {
            newestExpiredSeqNum = metadata.getLastSequenceNumber();
        }
        if (trace.detail) {
            trace.info("TID = " + tid + ", NewestExpiredSeqNum = " +
                newestExpiredSeqNum + ", LastSequenceNumber :" + metadata.getLastSequenceNumber());
        }
        return newestExpiredSeqNum;
    }

    private int selectSeqNumData(int tid, Date dateStamp) throws DatabaseException {
        // MIN over indexed days on or after the day of dateStamp. No row, or a NULL aggregate,
        // gives −1. SQLExceptions are converted without a retry; callers retry on the resulting
        // DatabaseException.
        int seqNum = -1;

        StringBuffer buff = new StringBuffer(100);
        buff.append("SELECT min(SEQUENCENUMBER_) FROM SEQNUMDATA WHERE TID_ = ");
        buff.append(CJIO.numToString(tid));
        buff.append(" AND DATE_STAMP_ >= ");
        buff.append(toTSEscapeFormatWithZeroTime(dateStamp));

        Statement stmt = null;
        try {
            stmt = bridge.executeQuery(buff.toString());
            ResultSet rs = stmt.getResultSet();
            if (!rs.next()) {
                return seqNum;
            }

            int tmpSeq = rs.getInt(1);
            return rs.wasNull() ? -1 : tmpSeq;
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException", e);
            }
            throw bridge.convertException(e);
        } finally {
            bridge.closeStatement(stmt);
        }
    }

    private void insertSeqNumData(int tid, Date datestamp, int seqNum)
        throws SQLException {
        // The day-start form of the date is what selectSeqNumData and deleteSeqNumData compare
        // against.
        StringBuffer buf = new StringBuffer(100);
        buf.append("INSERT INTO SEQNUMDATA (" + seqNumDataAttrs + " ) VALUES (");
        buf.append(CJIO.numToString(tid)); buf.append(',');
        buf.append(toTSEscapeFormatWithZeroTime(datestamp)); buf.append(',');
        buf.append(CJIO.numToString(seqNum));
        buf.append(')');

        bridge.executeUpdate(buf.toString());
    }

    private void deleteSeqNumData(int tid, Date datestamp, boolean before)
        throws SQLException {
        // A null date deletes every index row of the TID. Otherwise before removes days strictly
        // earlier than the date's day and after removes days strictly later, so the date's own day
        // always stays.
        StringBuffer buf = new StringBuffer(100);

        buf.append("DELETE FROM SEQNUMDATA WHERE TID_ =");
        buf.append(CJIO.numToString(tid));

        if (datestamp != null) {
            buf.append(" AND DATE_STAMP_ ");
            buf.append(before ? " < " : " > ");
            buf.append(toTSEscapeFormatWithZeroTime(datestamp));
        }

        bridge.executeUpdate(buf.toString());
    }

    public int getReferenceSeqNum(MetaDataObject metadata, long referenceTime) throws DatabaseException {
        int tid = metadata.getTID();
        try {
            // Returns the first sequence number indexed on or after the reference day, or −1 when
            // the time is unbounded or no sample is newer than it.
            if (referenceTime != -1 && metadata.getNewestSampleTime().getTime() > referenceTime) {
                return selectSeqNumData(tid, new Timestamp(referenceTime));
            } else {
                return -1;
            }
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()) {
                return getReferenceSeqNum(metadata, referenceTime);
            }
            notifyUser(e);
            throw e;
        }
    }


    private int deleteRecordsHelper(MetaDataObject metadata, int newestExpiredSeqNum) throws SQLException, DatabaseException {
        int tid = metadata.getTID();
        // Starts one below the oldest stored number, a value BETWEEN includes without matching a
        // live row. The chunk covers at most 10000 numbers past it and stops at the target.
        int startSeqNum = metadata.getLastSequenceNumber() - metadata.getRecordCount();
        int endSeqNum = startSeqNum + 10000;
        if (endSeqNum > newestExpiredSeqNum) {
            endSeqNum = newestExpiredSeqNum;
        }

        int deletecount = deleteRecordsInSeqNumRange(tid, startSeqNum, endSeqNum);

        // get the new value for oldest time stamp after deleting N records
        metadata.setRecordCount(metadata.getRecordCount() - deletecount);
        Date initialOldestSampleTime = metadata.getOldestSampleTime();
        Statement stmt = null;
        try {
            // The row right after the chunk becomes the new oldest sample. If no row has that
            // number, the oldest time stays unchanged.
            stmt = selectTrendDataBySeq(tid, endSeqNum + 1);

            ResultSet rs = stmt.getResultSet();
            if (rs.next()) {
                Date dateOldestTIDTrend = extractTrendDate(rs);
                metadata.setOldestSampleTime(dateOldestTIDTrend);
            }
        } finally {
            bridge.closeStatement(stmt);
        }

        // An emptied log loses its metadata row and all its day index rows.
        if (metadata.getRecordCount() == 0) {
            deleteMetaData(metadata.getTID());
            deleteSeqNumData(tid, null, true);
        } else {
            updateMetaData(metadata);

            Date newOldestSampleTime = metadata.getOldestSampleTime();
            // When the oldest sample moves to a later day, index rows for earlier days are dropped
            // and the row for the new oldest day is kept.
            if (!isSameDay(newOldestSampleTime, initialOldestSampleTime)) {
                deleteSeqNumData(tid, newOldestSampleTime, true);
            }
        }

        // Each chunk is committed on its own, so a later failure leaves earlier chunks deleted.
        bridge.commit();

        // The caller compares this with its target to decide whether another chunk is needed.
        return endSeqNum;
    }

    private int deleteAfterRecordsHelper(MetaDataObject metadata, int referenceSeqNum) throws SQLException, DatabaseException {
        int tid = metadata.getTID();
        // Deletes from the newest end down to the reference number inclusive. If the last number
        // is already below the reference, returning the reference tells callers there is nothing
        // left.
        int endSeqNum = metadata.getLastSequenceNumber();
        if (trace.general) {
            trace.info("ReferenceSeqNum = " + referenceSeqNum + ", EndSeqNum = " + endSeqNum);
        }
        if (endSeqNum < referenceSeqNum) {
            return referenceSeqNum;
        }

        // The chunk runs from last − 10000 up to last, raised to the reference if lower. With last
        // 30000 and reference 5000 it covers 20000 to 30000.
        int startSeqNum = endSeqNum - 10000;
        if (startSeqNum < referenceSeqNum) {
            startSeqNum = referenceSeqNum;
        }

        if (trace.general) {
            trace.info("Deleting records between seq range: " + startSeqNum + "-" + endSeqNum);
        }

        // get the new value for newest time stamp after deleting N records
        Date initialNewestSampleTime = metadata.getNewestSampleTime();
        int deletecount = deleteRecordsInSeqNumRange(tid, startSeqNum, endSeqNum);
        metadata.setRecordCount(metadata.getRecordCount() - deletecount);

        // An emptied log loses its metadata and day index rows, and returning the reference marks
        // the work done.
        if (metadata.getRecordCount() == 0) {
            startSeqNum = referenceSeqNum;
            deleteMetaData(tid);
            deleteSeqNumData(tid, null, false);
        } else {
            Statement stmt = null;
            try {
                // The row just below the chunk becomes the newest sample and its number the new
                // last sequence number. This happens only when that row exists.
                stmt = selectTrendDataBySeq(tid, startSeqNum - 1);

                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    Date dateNewestTIDTrend = extractTrendDate(rs);
                    metadata.setNewestSampleTime(dateNewestTIDTrend);
                    metadata.setLastSequenceNumber(startSeqNum - 1);
                }
            } finally {
                bridge.closeStatement(stmt);
            }
            updateMetaData(metadata);

            Date newNewestSampleTime = metadata.getNewestSampleTime();
            // Index rows for days after the new newest day are removed, keeping the index in step
            // with the remaining data.
            if (!isSameDay(initialNewestSampleTime, newNewestSampleTime)) {
                deleteSeqNumData(tid, newNewestSampleTime, false);
            }
        }

        bridge.commit();

        return startSeqNum;
    }

    /**
      * Returns all trend log metadata objects stored in the metadata table.
      *
      * @throws DatabaseException if fails.
      */
    public List getAllMetaData() throws DatabaseException {
        // Reads every METADATA row, in database order.
        String sql = "SELECT " + metaDataAttrs + " FROM METADATA";
        return selectMetadataHelper(sql);
    }

    /**
      * Returns all trend log metadata objects stored in the metadata table that
      * are associated with the given equipment.
      *
      * @throws DatabaseException if fails.
      */
    public List getAllMetaData(long eqDbid) throws DatabaseException {
        // The dbid goes into the SQL as a number; EDBID_IDX backs this filter.
        String sql = "SELECT " + metaDataAttrs + " FROM METADATA WHERE EQUIPMENT_DBID_ = " + eqDbid;
        return selectMetadataHelper(sql);
    }

    /**
      * Returns all trend log metadata objects stored in the metadata table whose
      * source path starts with the given string.
      *
      * @throws DatabaseException if fails.
      */
    public List getAllMetaData(String trendLogSourcePathStartsWith) throws DatabaseException {
        // Matches source paths starting with the argument; quotes are doubled, while % and _ in
        // the argument still act as LIKE wildcards.
        String sql = "SELECT " + metaDataAttrs + " FROM METADATA WHERE SOURCEPATH_ LIKE '" +
                                escapeQuotes(trendLogSourcePathStartsWith) + "%'";
        return selectMetadataHelper(sql);
    }

    /**
     * Shared by the three getAllMetaData variants; after a reconnect the same SQL is run again.
     */
    private List selectMetadataHelper(String sql) throws DatabaseException {
        try {
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(sql);
                return extractListMetaData(stmt.getResultSet());
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return selectMetadataHelper(sql);
            }
            notifyUser(ex);
            // Logged on every failure, independent of trace flags.
            trace.error("getAllMetaData failed: ", ex);
            throw bridge.convertException(ex);
        }
    }

    /**
      * Returns the metadata object associated with the given TID; the TID is unique.
      *
      * @param TID
      * @throws DatabaseException if fails.
      */
    public MetaDataObject selectMetaData(int TID) throws DatabaseException {
        // Returns the row for this TID, or null through the last return when there is none.
        String stmtSelect =
            "SELECT " + metaDataAttrs +
            " FROM METADATA WHERE TID_ =" + TID;

        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(stmtSelect);
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    return extractMetaData(rs);
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return selectMetaData(TID);
            }
            notifyUser(ex);
            trace.error("getMetaDataStartingFrom failed: ", ex);
            throw bridge.convertException(ex);
        }
        return null;
    }

    /**
      * Returns min/max TID from the metadata table in the database.
      *
      * @throws DatabaseException if fails.
      */
     public int getMinOrMaxTID(boolean min) throws DatabaseException {
        // MIN or MAX over an empty table returns NULL, which getInt reads as 0, the same value as
        // TID 0.
        String stmtSelect;
        if (min) {
            stmtSelect = "Select min(TID_) from METADATA";
        } else {
            stmtSelect = "Select max(TID_) from METADATA";
        }

        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(stmtSelect);
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    return rs.getInt(1);
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                 return getMinOrMaxTID(min);
            }
            notifyUser(ex);
            trace.error("getMinOrMaxTID failed: ", ex);
            throw bridge.convertException(ex);
        }
        return 0;
    }

    /** Writes the trend records to an XmlPrintWriter.  */
    public void toXml(XmlPrintWriter out, int indent, int TID, int firstSeqNum, int lastSeqNum) {
        // One record object is refilled for every row, so record.toXml must write the record's
        // contents before the next row is read.
        CoreTrendRecord record = new CoreTrendRecord();

        try {
            // Each pass queries the open interval (seqNum − 1, seqNum + 10000), i.e. seqNum to
            // seqNum + 9999, and the next pass starts at seqNum + 10000, so chunks neither overlap
            // nor skip numbers.
            int seqSetSize = 10000;
            for (int seqNum = firstSeqNum; seqNum <= lastSeqNum; seqNum += seqSetSize) {
                Statement stmt = null;
                try {
                    // in this case both endpoints of the query are exclusive
                    stmt = selectTrendDataBySeq(TID, seqNum - 1, 
                        seqNum + seqSetSize, false);
                    ResultSet rs = stmt.getResultSet();
                    while (rs.next()) {
                        extractRecordFromResultSet(rs, record);
                        record.toXml(out, indent);
                    }
                } finally {
                    bridge.closeStatement(stmt);
                }
            }
            return;
        } catch (SQLException e) {
            // The method declares no checked exception, so failures come out as
            // CJRuntimeException. After a reconnect the export restarts from firstSeqNum.
            try {
                if (reestablishConnectionIfNeeded()) {
                    toXml(out, indent, TID, firstSeqNum, lastSeqNum);
                    return;
                }
            } catch (DatabaseException e1) {
                throw new CJRuntimeException(e.getMessage());
            }

            notifyUser(e);

            if (trace.general) {
                trace.error("Exception writing trends to XML: ", e);
            }
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * Sets hour, minute and second to zero on a calendar in the default time zone, so 14:35:20
     * becomes 00:00:00 of the same day; SEQNUMDATA rows are written and compared in this form.
     */
    private static String toTSEscapeFormatWithZeroTime(Date ts) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(ts);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return toTSEscapeFormat(cal);
    }

    /**
     * To be called only by the Trend service. When called this surely indicates some trend data
     * errors.
     *
     * @return true if the metadata did not match the trend data and has been corrected.
     */
    public boolean syncMetadataWithTrenddata(int tid) throws CoreDatabaseException, DatabaseException {
        MetaDataObject metadata = null;
        boolean isCorrupt;

        try {
            // A DatabaseException here leaves metadata null and is reported below as "not found".
            metadata = selectMetaData(tid);
        } catch (DatabaseException e) {
            // TODO: fix
        }
        if (metadata == null) {
            throw new CoreDatabaseException("Metadata not found for the Trend ID: " + tid);
        }

        // Recomputes the last sequence number, row count and newest date from TRENDDATA. A TID
        // with no rows gives MAX NULL, read as 0; selectSampleDate then finds no row 0 and throws
        // CoreDatabaseException.
        String lastTidInTrenddataSQL = "Select MAX(SEQUENCENUMBER_) From TRENDDATA Where TID_ = " + tid;
        int lastSeqNumInTrenddata = execSelectSQLWithIntResult(lastTidInTrenddataSQL);
        String recordCountInTrenddataSql = "Select COUNT(1) From TRENDDATA Where TID_ = " + tid;
        int recordCountInTrenddata = execSelectSQLWithIntResult(recordCountInTrenddataSql);

        Date newestSampleTimeInTrenddata = selectSampleDate(tid, lastSeqNumInTrenddata);

        // The metadata is treated as corrupt when the newest time, record count or last sequence
        // number differs from TRENDDATA; the oldest time is not checked.
        isCorrupt = !(metadata.getNewestSampleTime().getTime() == newestSampleTimeInTrenddata.getTime() &&
                    metadata.getRecordCount() == recordCountInTrenddata &&
                    metadata.getLastSequenceNumber() == lastSeqNumInTrenddata);

        if (isCorrupt) {
            // Only the three compared fields are rewritten before the update and commit.
            metadata.setNewestSampleTime(newestSampleTimeInTrenddata);
            metadata.setLastSequenceNumber(lastSeqNumInTrenddata);
            metadata.setRecordCount(recordCountInTrenddata);
            updateMetaData(metadata);

            commit();

        }

        return isCorrupt;
    }

    private int execSelectSQLWithIntResult(String selectSQL)
        throws DatabaseException, CoreDatabaseException {
        // Returns column 1 of the first row; with no row it throws CoreDatabaseException. After a
        // reconnect the query runs again.
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(selectSQL);
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    throw new CoreDatabaseException("Trend data does not exist for given TID");
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException ex ) {
            if (reestablishConnectionIfNeeded()) {
                return execSelectSQLWithIntResult(selectSQL);
            }
            notifyUser(ex);
            trace.error("Selecting max sequence number from Trenddata failed: ", ex);
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    private Date selectSampleDate(int tid, int seqNum) throws CoreDatabaseException, DatabaseException {
        // The Timestamp is turned into a plain Date of the same milliseconds, so the equality
        // check in syncMetadataWithTrenddata compares millisecond values.
        String sampleTimeInTrenddataSql = "Select DATE_STAMP_ From TRENDDATA Where TID_ = " + tid +
                                                        " And SEQUENCENUMBER_ = " + seqNum;
        try {
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(sampleTimeInTrenddataSql);
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    Timestamp ts = rs.getTimestamp(1);
                    return new Date(ts.getTime());
                } else {
                    // we have to have a "Date" for the newest sample from the trenddata table
                    throw new CoreDatabaseException("Date cannot be determined for the newest sample from Trenddata");
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch ( SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return selectSampleDate(tid,seqNum);
            }
            notifyUser(ex);
            trace.error("Selecting sample date from Trenddata failed: ", ex);
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns a list of the full paths of all CMnet trend log sources whose
     * trend data contains corrupt timestamps.
     */
    public List findBadCMnetTimestamps(LongOperationInteractionInterface feedback)
        throws CoreDatabaseException, DatabaseException {

        // Opens its own session for path lookups; the finally block closes it and ends the
        // feedback operation even when an exception escapes.
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            List badTrendSources = new ArrayList();
            List allMetadata = getAllMetaData();
            if (feedback != null) {
                feedback.addSteps(allMetadata.size());
            }

            Iterator it = allMetadata.iterator();
            while (it.hasNext()) {
                MetaDataObject mdo = (MetaDataObject)it.next();

                // Only logs whose protocol string equals cmnet, ignoring case, are checked; others
                // still count as a completed feedback step.
                if (mdo.getProtocolString().equalsIgnoreCase("cmnet")) {
                    if (areCMnetTimestampsBad(mdo)) {
                        try {
                            badTrendSources.add(mdo.getTrendLogObject(session).getFullPath());
                        } catch (CoreExpressionException e) {
                            // A path that cannot be resolved ends the scan with
                            // CoreNotFoundException.
                            throw new CoreNotFoundException(e.getMessage());
                        }
                    }
                }
                if (feedback != null) {
                    // Cancelling stops the loop, and the list found so far is returned.
                    if (feedback.hasCancelled()) {
                        feedback.operationHasBeenCanceled();
                        break;
                    } else {
                        feedback.stepComplete();
                    }
                }
            }
            return badTrendSources;
        } finally {
            if (session != null) {
                session.close();
            }
            if (feedback != null) {
                feedback.endingOperation();
            }
        }
    }

    /**
     * Correct the given list of corrupt CMnet timestamps in the trend database.
     */
    public void fixBadCMnetTimestamps(List fixTrendSources, LongOperationInteractionInterface feedback)
        throws CoreDatabaseException, DatabaseException {

        // Handles each path in turn and shares the finally cleanup of findBadCMnetTimestamps.
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            if (feedback != null) {
                feedback.addSteps(fixTrendSources.size());
            }

            Iterator it = fixTrendSources.iterator();
            while (it.hasNext()) {
                String sourcePath = (String)it.next();
                // createIfNeeded is true, so a path without metadata gets a new empty row before
                // it is processed.
                MetaDataObject mdo = selectMetaData(session, sourcePath, true);
                // corruptDiffs is a static set shared by all instances; it is cleared for each
                // source so the trace below lists only that source's corrupt spacings.
                corruptDiffs.clear();
                if (trace.general) {
                    trace.info("Fixing  time diffs for " + sourcePath);
                }
                fixCMnetTrendData(mdo);

                if (trace.general) {
                    trace.info("Corrupt time diffs for " + sourcePath + " : " + corruptDiffs.toString());
                }
                if (feedback != null) {
                    if (feedback.hasCancelled()) {
                        feedback.operationHasBeenCanceled();
                        break;
                    } else {
                        feedback.stepComplete();
                    }
                }
            }
        } finally {
            if (session != null) {
                session.close();
            }
            if (feedback != null) {
                feedback.endingOperation();
            }
        }
    }

    public boolean areCMnetTimestampsBad(MetaDataObject metadata)
        throws DatabaseException {

        // Walks from one below the oldest stored number up to the last number in chunks of
        // FIXUP_CHUNK_SIZE. Records not yet placed in a finished group stay in trendRecords, so a
        // group crossing a chunk border is joined with the next chunk.
        int lastSeqNum = metadata.getLastSequenceNumber();
        int startSeqNum = lastSeqNum - metadata.getRecordCount();
        List trendRecords = new ArrayList();
        boolean finish = false;
        while (!finish) {
            int endSeqNum = startSeqNum + FIXUP_CHUNK_SIZE;
            // The last chunk is flagged with finish so that extractGroup also takes a group
            // running to the end of the data.
            if (endSeqNum >= lastSeqNum) {
                endSeqNum = lastSeqNum;
                finish = true;
            }

            try {
                Statement stmt = null;
                try {
                    // in this case both endpoints of the query exclusive
                    // thats why we are passing endSeqNum+1
                    stmt = selectTrendDataBySeq(metadata.getTID(), startSeqNum, 
                        endSeqNum + 1, false);
                    trendRecords.addAll(extractRecordsFromResultSet(stmt.getResultSet()));

                    // process in groups of equally spaced samples.
                    List group = new ArrayList();
                    while (true) {
                        // A negative spacing means timestamps run backwards; the check runs before
                        // the empty test, so it also catches a trailing group still waiting for
                        // more data.
                        int timeDiff = extractGroup(trendRecords, group, finish);
                        if (timeDiff < 0) {
                            return true;
                        }

                        // An empty group means the remaining records must wait for the next chunk,
                        // or nothing is left.
                        if (group.isEmpty()) {
                            break;
                        }
                        group.clear();
                    }
                } finally {
                    bridge.closeStatement(stmt);
                }

                startSeqNum = endSeqNum;
            } catch (SQLException e) {
                if (trace.general) {
                    trace.error("Failed", e);
                }
                throw bridge.convertException(e);
            }
        }
        return false;
    }

    public void fixCMnetTrendData(MetaDataObject metadata)
        throws DatabaseException {

        // The repair rebuilds the log in place: counters reset, day index cleared, then each chunk
        // read, deleted, re-spaced and reinserted with sequence numbers from 1.
        int lastSeqNum = metadata.getLastSequenceNumber();
        int startSeqNum = lastSeqNum - metadata.getRecordCount();

        // reset the metadata; it is rebuilt as the records are reinserted
        metadata.setRecordCount(0);
        metadata.setLastSequenceNumber(0);
        metadata.setOldestSampleTime(new Date(0));
        metadata.setNewestSampleTime(new Date(0));

        try {
            // The whole day index is dropped; insertRecords rebuilds it as records are reinserted.
            deleteSeqNumData(metadata.getTID(), null, false);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("Failed to delete SeqNumData table for TID = " + metadata.getTID(), e);
            }
            throw bridge.convertException(e);
        }

        List trendRecords = new ArrayList();
        boolean finish = false;
        while (!finish) {
            int endSeqNum = startSeqNum + FIXUP_CHUNK_SIZE;
            if (endSeqNum >= lastSeqNum) {
                endSeqNum = lastSeqNum;
                finish = true;
            }

            try {
                Statement stmt = null;
                try {
                    // in this case both endpoints of the query exclusive
                    // thats why we are passing endSeqNum+1
                    stmt = selectTrendDataBySeq(metadata.getTID(), startSeqNum,
                        endSeqNum + 1, false);
                    trendRecords.addAll(extractRecordsFromResultSet(stmt.getResultSet()));
                } finally {
                    bridge.closeStatement(stmt);
                }
                // delete fixup chunk from trend data table
                deleteRecordsInSeqNumRange(metadata.getTID(), startSeqNum, endSeqNum);
                commit();

                // process in groups of equally spaced samples.
                List results = processCMnetTrends(trendRecords, finish);
                if (!results.isEmpty()) {
                    // update sequence numbers.
                    int seqNum = metadata.getLastSequenceNumber();
                    Date maxTime = metadata.getNewestSampleTime();
                    Iterator it = results.iterator();
                    while (it.hasNext()) {
                        CoreTrendRecord record = (CoreTrendRecord)it.next();
                        // A record is kept only if strictly later than the newest kept so far,
                        // starting from the metadata's newest time (the epoch at first). Times
                        // 10:00, 10:00, 09:59 keep only the first.
                        if (record.getTimestamp().after(maxTime)) {
                            record.setSequenceNumber(++seqNum);
                            maxTime = record.getTimestamp();
                        } else {
                            it.remove(); // drop records that are not newer than the previous one.
                        }
                    }

                    if (!results.isEmpty()) {
                        // insertRecord draws numbers from the same metadata counter that produced
                        // seqNum here, so both end at the same value before setLastSequenceNumber.
                        insertRecords(metadata, results);
                        CoreTrendRecord lastRecord = (CoreTrendRecord)results.get(results.size() - 1);

                        // The oldest time is taken once, from the first reinserted record, while
                        // it still holds the epoch.
                        if (metadata.getOldestSampleTime().equals(new Date(0))) {
                            metadata.setOldestSampleTime(((CoreTrendRecord)results.get(0)).getTimestamp());
                        }
                        metadata.setNewestSampleTime(lastRecord.getTimestamp());
                        metadata.setLastSequenceNumber(seqNum);
                        metadata.setRecordCount(metadata.getRecordCount() + results.size());
                        updateMetaData(metadata);
                        commit();
                    }
                }
            } catch (SQLException e) {
                if (trace.general) {
                    trace.error("Failed", e);
                }
                throw bridge.convertException(e);
            }

            startSeqNum = endSeqNum;
        }
    }

    private List processCMnetTrends(List trendRecords, boolean finish) {
        // Extracts groups until none is ready. Groups with a negative spacing are re-timed in
        // place, and every group, fixed or not, is appended in order.
        List resultRecords = new ArrayList();
        // process in groups of equally spaced samples.
        while (true) {
            List group = new ArrayList();
            int timeDiff = extractGroup(trendRecords, group, finish);
            if (group.isEmpty()) {
                break;
            }
            if (timeDiff < 0) {
                if (trace.general) {
                    trace.info("Found corrupt group (" + timeDiff + "): " +
                              ((CoreTrendRecord)group.get(0)).getSequenceNumber() + " - " +
                              ((CoreTrendRecord)group.get(group.size() - 1)).getSequenceNumber());
                }

                // add it to the corrupted diff list for statistics.
                corruptDiffs.add(new Integer(timeDiff));
                fixCorruptGroup(group, timeDiff);
            }
            resultRecords.addAll(group);
        }
        return resultRecords;
    }

    private int extractGroup(List trendRecords, List results, boolean finish) {

        // The first difference sets the group's spacing, and the scan stops at the first different
        // one. For times 0, 60, 120, 150 (seconds) it stops at index 3 and the group is the first
        // three. A leading zero difference leaves the spacing unset, so the next difference sets
        // it.
        long prevTime = -1;
        int prevTimeDiff = 0;
        int index = 0;

        // find boundary and differences in each group
        for (; index < trendRecords.size(); index++) {
            long currTime = ((CoreTrendRecord)trendRecords.get(index)).getTimestamp().getTime();
            if (prevTime != -1) {
                // The millisecond difference is cast to int before comparing.
                int timeDiff = (int)(currTime - prevTime);

                if (prevTimeDiff == 0) {
                    prevTimeDiff = timeDiff;
                }

                if (timeDiff != prevTimeDiff) {
                    // group boundary.
                    break;
                }
            }
            prevTime = currTime;
        }

        // A group that runs to the end of the records is only taken
        // if the requested batch is the last chunk of trend data for the TID
        if (finish || index < trendRecords.size()) {
            // A two-record group is cut to one record so the second can open the next group with
            // its own neighbour. For 0, 60, 90 the group is just 0 and the returned spacing is 60.
            if (index == 2) {
                index = 1;
            }

            // Moves the first index records from trendRecords into results; the iterator's remove
            // keeps later groups at the front of the list.
            Iterator it = trendRecords.iterator();
            while (true) {
                if (index-- <= 0) {
                    break;
                }

                Object o = it.next();
                if (results != null) {
                    results.add(o);
                }
                it.remove();
            }
        }

        // An empty list returns 0 with nothing moved.
        return prevTimeDiff;
    }

    private void fixCorruptGroup(List corruptGroup, int timeDiff) {
        final int correctTimeDiff;
        // A replacement spacing is taken from the low 8 bits of the negative difference in minutes
        // or seconds. −2000 gives −2 & 0xFF = 254, i.e. 254000 ms; −60000 gives 255 minutes =
        // 15300000 ms; −180000 gives 253 minutes = 15180000 ms.
        if (timeDiff == -60000 || timeDiff == -120000) {
            correctTimeDiff = (timeDiff / 60000 & 0x00FF) * 60000;
        } else if (timeDiff >= -127000)  {
            correctTimeDiff = (timeDiff / 1000 & 0x00FF) * 1000;
        } else {
            correctTimeDiff = (timeDiff / 60000 & 0x00FF) * 60000;
        }

        // The last record keeps its time and each earlier one is set one spacing earlier: with
        // spacing 254000 and last time T, the records before it get T − 254000, T − 508000, and so
        // on. A one-record group is left unchanged.
        long prevTime = ((CoreTrendRecord)corruptGroup.get(corruptGroup.size() - 1)).getTimestamp().getTime();
        ListIterator it = corruptGroup.listIterator(corruptGroup.size() - 1);
        while (it.hasPrevious()) {
            prevTime -= correctTimeDiff;
            ((CoreTrendRecord)it.previous()).setTimestamp(new Date(prevTime));
        }
    }

    /**
     * Used to return trend sample data
     */
    public static class TrendSample {
        /**
         * Filled by selectCalculatedTrendData for minimum and maximum; time is null when no sample
         * matched.
         */
        public float value;
        public Date time;
        public TrendSample(float value, Date time) {
            this.value = value;
            this.time = time;
        }
    }

    private class TrendReplicationProducerImpl extends BaseReplicationProducerImpl
                                               implements TrendReplicationProducer
    {
        public void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback)
            throws Exception
        {
            // Only delegates; the table order and the LASTTID handling come from the overrides
            // below.
            super.replicateTo(consumer, feedback);
        }

        protected List getReplicationTables() {
            // Same order as the constructor registers the tables, so METADATA is copied before the
            // two tables that reference it.
            return Arrays.asList(lastTidTableDefinition, metaDataTableDefinition,
                                   trendDataTableDefinition, seqNumDataChildrenTableDefinition);
        }

        protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
            // LASTTID is sent as one counter value through consumeLastTid instead of a row copy,
            // because the target table already holds its seeded row. Identity comparison relies on
            // the shared static definitions.
            if (tableDef == lastTidTableDefinition)
                replicateLastTid((TrendReplicationConsumer)consumer);
            else
                super.replicateTable(tableDef, consumer);
        }

        private void replicateLastTid(TrendReplicationConsumer consumer) throws Exception {
            // Reads this database's counter so new TIDs on the target continue after the copied
            // ones.
            consumer.consumeLastTid(selectLastTid());
        }
    }

    private class TrendReplicationConsumerImpl extends BaseReplicationConsumerImpl
                                               implements TrendReplicationConsumer
    {
        /**
         * Non-null only while TRENDDATA is being consumed; its rows go through the batcher instead
         * of the generic row path.
         */
        Batcher batcher = null;

        public void startTable(DatabaseDefinition.TableDefinition tableDef) throws Exception {
            super.startTable(tableDef);
           // Only TRENDDATA gets a batcher; other tables use the inherited consumeRow.
           if (tableDef == trendDataTableDefinition)
                batcher = bridge.getBatcher(trendDataTableDefinition);
        }

        public void finishTable() throws Exception {
            // The batch is ended and cleared before the base class finishes the table.
            if (batcher != null) {
                batcher.end();
                batcher = null;
            }
            super.finishTable();
        }

        public void finishConsuming() throws Exception {
            // Repeats the flush for a run that ends without finishTable for TRENDDATA.
            if (batcher != null) {
                batcher.end();
                batcher = null;
            }
            super.finishConsuming();
        }

        public void consumeRow(ColumnData[] coldata) throws Exception {
            if (batcher != null)
                batcher.addRow(coldata);
            else
                super.consumeRow(coldata);
        }

        public void consumeLastTid(int tid) throws Exception {
            // Writes the producer's counter over the single LASTTID row; no commit is issued in
            // this method.
            updateLastTid(tid);
        }
    }
}
