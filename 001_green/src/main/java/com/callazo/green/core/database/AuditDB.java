/*
 * Stores audit records in the AUDITLOGDATA table and reads them back, either to a caller's
 * AuditLogConsumer, newest first, or as an XML dump. Writes go through writeToConsumer to
 * insertAuditLogRecord, which packs an optional change reason into the details column between two
 * marker keys; readers split it back out with CHANGE_DETAIL_AND_REASON_PATTERN. A static
 * TimedEvent, first scheduled by initialize and then rescheduled daily, deletes records older than
 * the static deletionAge. Each SQLException handler calls reestablishConnectionIfNeeded and, if
 * that returns true, retries the same operation before notifying the user and rethrowing. Nested
 * classes plug the audit table into the base replication producer and consumer.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.audit.AuditLogException;
import com.callazo.green.core.data.audit.IAuditLog;
import com.callazo.green.core.database.replicate.AuditReplicationConsumer;
import com.callazo.green.core.database.replicate.AuditReplicationProducer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuditDB
		extends BaseDB implements IAuditLog
{
	private final static CJTrace trace = new CJTrace(AuditDB.class);

	/**
	 * The reason is stored as begin key, reason, end key, details; matches() needs the whole value
	 * to fit, so the begin key must open the string, and DOTALL lets multi-line reasons and
	 * details match.
	 */
	private static final String CHANGE_REASON_BEGIN_KEY = "_reason_begin:";
	private static final String CHANGE_REASON_END_KEY = ":_reason_end:";
	private static final Pattern CHANGE_DETAIL_AND_REASON_PATTERN = Pattern.compile(
			CHANGE_REASON_BEGIN_KEY + "(.+)" + CHANGE_REASON_END_KEY + "([^$]*)", Pattern.DOTALL);

	/**
	 * Implemented by callers of getAuditLogInfo, which stops paging as soon as process returns
	 * false.
	 */
	public interface AuditLogConsumer {
		/**
		 * @return true to continue processing records
		 *
		 */
		boolean process(Date dateStamp, String operator, String refName, String displayName, String summary, String details,
		                String changeReason);
	}

	/**
	 * Set by initialize only when auto delete is enabled; read by the daily deleter and by
	 * doAutoDeleteNow, so it keeps its default of 0 until then.
	 */
	private static int deletionAge;

	private static final String auditLogAttrs = " DATE_STAMP_, OPERATOR_, REFERENCE_NAME_, DISPLAY_NAME_, SUMMARY_, CHANGE_DETAILS_";

	/**
	 * Shared by every instance; the run reschedules itself one day later, so a single schedule
	 * call starts a daily cycle.
	 */
	private static final TimedEvent auditDBDeleter = new TimedEvent() {
		public void run() {
			if (trace.general) trace.info("Requesting database audit log auto delete.. current time is: "
					+ new Date(CJIO.currentTimeMillis()));
			execAutoDelete(deletionAge);
			rescheduleInDays(1);
		}

		public String getName() {
			return "Audit Auto-Delete";
		}
	};

	/**
	 * One static definition is used by the constructor, by the replication producer and, compared
	 * by identity, by the replication consumer.
	 */
	public final static DatabaseDefinition.TableDefinition auditLogDataTableDefinition = new DatabaseDefinition.TableDefinition("AUDITLOGDATA");

	static {
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATE_STAMP_", false, BaseDB.TIMESTAMP, -1, true));
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("OPERATOR_", false, BaseDB.STRING, -1, true));
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("REFERENCE_NAME_", false, BaseDB.STRING, -1, true));
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DISPLAY_NAME_", false, BaseDB.STRING, -1, true));
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SUMMARY_", false, BaseDB.STRING, -1, true));
		auditLogDataTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("CHANGE_DETAILS_", false, BaseDB.LONGSTRING, -1, true));
		// Date index backs the range filters and the descending sort in selectLogData.
		auditLogDataTableDefinition.addExtraStmt("CREATE INDEX DATERANGE_IDX ON AUDITLOGDATA (DATE_STAMP_)");
	}


	public AuditDB() {
		super(AUDIT_DB);
		dbDefinition.addTable(auditLogDataTableDefinition);
	}

	public AuditReplicationProducer getReplicationProducer() {
		return new AuditReplicationProducerImpl();
	}

	public AuditReplicationConsumer getReplicationConsumer() {
		return new AuditReplicationConsumerImpl();
	}

	/**
	 * Buffers one row so a whole page can be read and its statement closed before any consumer
	 * callback runs.
	 */
	private static class DataHolder
	{
		long time;
		String oper;
		String loc;
		String disp;
		String summary;
		String details;
	}

	/**
	 *
	 * @param limitSize maximum number of records to read
	 * @see #getAuditLogInfo(java.util.List, java.util.Date, java.util.Date, String, com.callazo.green.core.database.AuditDB.AuditLogConsumer)
	 * @return time stamp (inclusive) of the oldest log record read when the given limitSize was reached, return -1
	 * 			 if all the logs are processed
	 */
	private long getAuditLogInfoHelper(List<String> operatorNames, Date afterDate, Date beforeDate, String locPath,
	                                   List<DataHolder> dataList, int limitSize) throws DatabaseException
	{
		// Cleared first so the caller's list holds only this page.
		dataList.clear();
		Statement stmt = null;
		try {
			try {
				// Despite its name, this tracks the smallest timestamp seen; rows come back in
				// descending order, so it ends up as the oldest row on the page.
				long newestDate = Long.MAX_VALUE;

				stmt = selectLogData(operatorNames, afterDate, beforeDate, locPath, limitSize);
				ResultSet rs = stmt.getResultSet();
				// The size check caps the page even if the database limit was not applied.
				while (rs.next() && dataList.size() < limitSize) {
					DataHolder holder = new DataHolder();

					holder.time = rs.getTimestamp(1).getTime();
					holder.oper = rs.getString(2);
					holder.loc = rs.getString(3);
					holder.disp = rs.getString(4);
					holder.summary = rs.getString(5);
					holder.details = bridge.getLongString(rs, 6);

					dataList.add(holder);

					if (holder.time < newestDate) {
						newestDate = holder.time;
					}
				}

				// A short page means the query was exhausted, giving -1; a full page returns its
				// oldest timestamp so the caller can continue from there.
				return dataList.size() < limitSize ? -1 : newestDate;
			}
			finally {
				bridge.closeStatement(stmt);
			}
		}
		catch (SQLException ex) {
			if (reestablishConnectionIfNeeded()) {
				// Retries with the same arguments after a reconnect; dataList is cleared again by
				// the retry.
				return getAuditLogInfoHelper(operatorNames, afterDate, beforeDate, locPath, dataList, limitSize);
			}

			notifyUser(ex);

			if (trace.general) trace.error("SQLException", ex);

			throw bridge.convertException(ex);
		}
	}

	public void getAuditLogInfo(List<String> operatorNames, Date afterDate, Date beforeDate, String locPath,
	                            AuditLogConsumer consumer) throws DatabaseException
	{
		// Property names are read as given; defaults are 50 rows per normal page and 1000 for the
		// widened retry.
		int PREF_QUERY_SIZE = CJProduct.getIntProperty("audit.query.pref..size", 50);
		int MAX_QUERY_SIZE = CJProduct.getIntProperty("audit.query.max.size", 1000);

		List<DataHolder> dataList = new ArrayList<DataHolder>(MAX_QUERY_SIZE);

		// behavior: consume queries in descending time sequence
		Date queryBeforeDate = beforeDate;

		while (true) {
			// Note: if more than MAX_QUERY_SIZE logs share the exact same time stamp, the ones beyond
			// that limit are skipped.
			long newestDate = getAuditLogInfoHelper(operatorNames, afterDate, queryBeforeDate, locPath, dataList, PREF_QUERY_SIZE);
			// If the oldest row equals the upper bound, the whole page shares one timestamp. For
			// example, 50 rows all at 10:00:00 with before at 10:00:00 reread the page with up to
			// 1000 rows.
			if (queryBeforeDate != null && newestDate == queryBeforeDate.getTime()) {
				// it is possible that we may not have enough resutls returned. In this case, expand the limit size.
				newestDate = getAuditLogInfoHelper(operatorNames, afterDate, queryBeforeDate, locPath, dataList, MAX_QUERY_SIZE);
			}

			// Rows carrying the page's oldest timestamp are deferred, because the next query's
			// inclusive bound will return them again. With page times 12:05, 12:03, 12:03 only
			// 12:05 is delivered here. When the result is -1, no row matches, so all are
			// delivered.
			for (DataHolder holder : dataList) {
				// due to the fact that we may have duplicate results with the same time stamp, we simply take all the records with
				// the exact same newestDate value
				if (holder.time == newestDate) {
					// for these records with newestDate timestamp, we will do this again
					break;
				}

				// time, operator, display, summary, details
				Date dateStamp = new Date(holder.time);
				String operator = unescapeDbString(holder.oper);
				String location = holder.loc;
				String dispPath = unescapeDbString(holder.disp);
				String summary = unescapeDbString(holder.summary);
				String detailsAndReason = unescapeDbString(holder.details);
				// A null details column becomes empty so the matcher has a string to test.
				if (detailsAndReason == null) detailsAndReason = "";

				String changeReason;
				String details;
				Matcher m = CHANGE_DETAIL_AND_REASON_PATTERN.matcher(detailsAndReason);
				// Without the marker keys, the reason is empty and the whole value counts as
				// details.
				if (m.matches()) {
					changeReason = m.group(1);
					details = m.group(2);
				}
				else {
					changeReason = "";
					details = detailsAndReason;
				}

				if (!consumer.process(dateStamp, operator, location, dispPath, summary, details, changeReason)) {
					// indicate end
					return;
				}
			}

			// from the above loop, we may skip the rest of the logs with the newest timestamp, do it here
			if (newestDate == -1) {
				// all queried logs are processed
				return;
			}

			// The page was all one timestamp even at the larger limit, so stepping back one second
			// moves past it; any rows at that time beyond the limit are never delivered.
			if (queryBeforeDate != null && newestDate == queryBeforeDate.getTime()) {
				// we process to the end of the requested query (pref limit + max limit)
				// but still we have log recrods with the same timestamp
				queryBeforeDate = new Date(newestDate - 1000);
			}
			else {
				// continue process the next query
				queryBeforeDate = new Date(newestDate);
			}
		}
	}

	/**
	 * Auto delete is set up only when auditDBAutoEnable is true; otherwise nothing is scheduled
	 * and deletionAge stays unchanged.
	 */
	private void initialize(CoreNode auditRoot) {
		try {
			CoreNode dbAutoDeleteEnabled = auditRoot.evalToNode("auditlogdb/auditDBAutoEnable");
			if (dbAutoDeleteEnabled.asBoolean().getValue()) {

				deletionAge = CoreProduct.getMaxAuditDays();

				// -1 from the product means no product maximum, so the configured auditdbage is
				// used.
				if (deletionAge == -1) {
					CoreNode deletionAgeNode = auditRoot.evalToNode("auditlogdb/auditdbage");
					deletionAge = deletionAgeNode.asInteger().getValue();
				}

				CoreTimeNode deleteTimeNode = (CoreTimeNode) auditRoot.evalToNode("auditlogdb/deletiontime");
				// The configured deletion time becomes the Date of the first run; later runs
				// follow at one-day steps.
				Date deleteTime = deleteTimeNode.getValue().getTimeRelativeToNow();

				if (trace.detail)
					trace.info("Database audit log auto delete enabled. Next auto delete time :" + deleteTime);

				auditDBDeleter.schedule(deleteTime);
			}
		}
		catch (CJException e) {
			final String msg = "Unable to determine configuration parameters for database audit log auto delete. Auto delete is disabled.";
			if (trace.general) trace.error(msg, e);
			ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
		}
	}

	/**
	 * Returns null when database auditing is off; otherwise returns the server's shared AuditDB,
	 * initializing it on this call.
	 */
	public static IAuditLog getAuditDBLog(CoreNode auditRoot) {
		if (!isDatabaseAuditEnabled(auditRoot.getSession())) return null;
		AuditDB dbAuditLog = CoreDatabaseServer.getAuditDB();
		if (trace.detail) trace.info("Database auditing enabled.");
		dbAuditLog.initialize(auditRoot);
		return dbAuditLog;
	}

	/**
	 * Both the product-level switch and the logenable config node must be true; a value that
	 * cannot be read as a boolean logs a fault and counts as disabled.
	 */
	public static boolean isDatabaseAuditEnabled(CoreDataSession session) {
		if (!CoreProduct.doesDatabaseAudit()) return false;
		CoreNode dbLoggingEnabled = session.getExpectedNode("/trees/config/system/auditlogging/auditlogdb/logenable");
		try {
			return dbLoggingEnabled.asBoolean().getValue();
		}
		catch (CJDataValueException e) {
			CJProduct.logFault("Cannot find auditlogdb/logenable", e);
			return false;
		}
	}

	public void stop() {
		// The deleter is static, so stopping any instance stops auto delete for all of them.
		auditDBDeleter.unschedule();
	}

	/**
	 * Each details entry is cast to String and followed by the platform line separator, so
	 * ["a","b"] becomes "a\nb\n" on a system using \n. A SQL failure leads to a reconnect and a
	 * repeat of the whole write; a reconnect failure becomes an AuditLogException.
	 */
	public void writeToConsumer(Date dateStamp, String operator, String refName, String displayName,
	                            boolean contd, String summary, List details, String reason) throws AuditLogException
	{
		StringBuffer buff = new StringBuffer(100);

		Iterator it = details.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			buff.append(s);
			buff.append(System.getProperty("line.separator"));
		}
		try {
			insertAuditLogRecord(dateStamp, operator, refName, displayName, contd, summary, buff.toString(), reason);
		}
		catch (SQLException e) {
			try {
				if (reestablishConnectionIfNeeded()) {
					writeToConsumer(dateStamp, operator, refName, displayName, contd, summary, details, reason);
					return;
				}
			}
			catch (DatabaseException e1) {
				throw new AuditLogException("Error writing to Audit Log" + e.getMessage());
			}
			notifyUser(e);
			throw new AuditLogException("Error writing to Audit Log" + e.getMessage());
		}

	}

	/**
	 * Unlike the public overload, this commits after the insert, and it marks continuation records
	 * with a "[continued] " summary prefix.
	 */
	private void insertAuditLogRecord(Date dateStamp, String operator, String refName, String displayName,
	                                  boolean contd, String summary, String changeDetails, String changeReason) throws SQLException
	{
		if (contd) {
			summary = "[continued] " + summary;
		}
		// calling the insert here 
		insertAuditLogRecord(dateStamp, operator, refName, displayName, summary, changeDetails, changeReason);
		bridge.commit();
	}

	/**
	 * Builds a literal INSERT. Operator, display name and summary go through escapeDbString,
	 * capped at the max string length, and then escapeDbSpecific; refName gets only
	 * escapeDbSpecific, which matches readers that use REFERENCE_NAME_ unchanged. The caller must
	 * commit.
	 */
	public void insertAuditLogRecord(Date dateStamp, String operator, String refName, String displayName,
	                                 String summary, String changeDetails, String changeReason) throws SQLException
	{
		StringBuffer buff = new StringBuffer(100);
		buff.append("INSERT INTO AUDITLOGDATA ( DATE_STAMP_, OPERATOR_, REFERENCE_NAME_, DISPLAY_NAME_, SUMMARY_, CHANGE_DETAILS_) VALUES (");
		buff.append(toTSEscapeFormat(dateStamp));

		buff.append(",'").append(
				bridge.escapeDbSpecific(escapeDbString(operator, bridge.getMaxStringLength()))).append("','");

		buff.append(bridge.escapeDbSpecific(refName)).append("','");

		buff.append(bridge.escapeDbSpecific(escapeDbString(displayName, bridge.getMaxStringLength()))).append("','");
		buff.append(bridge.escapeDbSpecific(escapeDbString(summary, bridge.getMaxStringLength()))).append("','");

		final String detailWithReason;
		// Blank or whitespace-only reasons add no markers, so the stored value is just the
		// details.
		if (changeReason != null && changeReason.trim().length() > 0) {
			// Line endings are normalized to CRLF, so "a\nb" and "a\rb" are both stored as
			// "a\r\nb".
			final String reason = Pattern.compile("\r?\n|\r", Pattern.MULTILINE).matcher(changeReason).replaceAll("\r\n");
			detailWithReason = CHANGE_REASON_BEGIN_KEY + reason + CHANGE_REASON_END_KEY + changeDetails;
		}
		else
			detailWithReason = changeDetails;

		// The combined reason and details are limited by the long-string maximum, not the ordinary
		// string one.
		buff.append(bridge.escapeDbSpecific(escapeDbString(detailWithReason, bridge.getMaxLongStringLength())));
		buff.append('\'');

		buff.append(')');

		try {
			bridge.executeUpdate(buff.toString());
		}
		catch (SQLException ex) {
			try {
				if (reestablishConnectionIfNeeded()) {
					insertAuditLogRecord(dateStamp, operator, refName, displayName, summary, changeDetails, changeReason);
					return;
				}
			}
			catch (DatabaseException e) {
				throw new SQLException(e.getMessage());
			}
			notifyUser(ex);
			if (trace.general) trace.error("SQLException", ex);
			throw ex;
		}
	}

	/**
	 * Public commit for callers that use the public insert, which does not commit; after a
	 * reconnect it retries the commit once.
	 */
	public void commit() throws SQLException {
		try {
			bridge.commit();
		}
		catch (SQLException ex) {
			try {
				if (reestablishConnectionIfNeeded()) {
					bridge.commit();
					return;
				}
			}
			catch (DatabaseException e) {
				throw new SQLException(e.getMessage());
			}
			notifyUser(ex);
			if (trace.general) trace.error("SQLException", ex);
			throw ex;
		}
	}

	private static void execAutoDelete(int delAge) {
		try {
			// Days are converted to milliseconds in long arithmetic; 30 days gives 2,592,000,000
			// ms, which would overflow an int because int tops out near 24.8 days.
			Date deleteRecordsOlderThan = new Date(CJIO.currentTimeMillis() - (long) delAge * 24 * 60 * 60 * 1000);
			CoreDatabaseServer.getAuditDB().autoDelete(deleteRecordsOlderThan);
		}
		catch (AuditLogException e) {
			ErrorManager.logError(ErrorNumber.UNKNOWN, e.getMessage());
		}
	}

	/**
	 * The cutoff is inclusive; after a successful delete and commit, the deletion is recorded as a
	 * comment in the audit log.
	 */
	public void autoDelete(Date olderThan) throws AuditLogException {
		try {
			String stmtUpdate = "DELETE FROM AUDITLOGDATA WHERE DATE_STAMP_ <=" + toTSEscapeFormat(olderThan.getTime());

			bridge.executeUpdate(stmtUpdate);
			bridge.commit();

			AuditLog.logComment(null, null, "Deleted all Audit database records older than " + olderThan.toString(), "");
		}
		catch (SQLException e) {
			try {
				if (reestablishConnectionIfNeeded()) {
					autoDelete(olderThan);
					return;
				}
			}
			catch (DatabaseException e1) {
				throw new AuditLogException("Error while autodeleting database audit log " + e.getMessage());
			}

			notifyUser(e);
			final String msg = "Error while autodeleting database audit log ";
			if (trace.general) trace.error(msg, e);
			throw new AuditLogException(msg + e.getMessage());
		}
	}

	/**
	 *
	 * @param limitSize limit the numer of retrieved records, if -1, no limit
	 * @return Statement to be used for returning result set
	 * @throws SQLException
	 */
	private Statement selectLogData(List<String> operators, Date after, Date before, String locPath,
	                                int limitSize) throws SQLException
	{
		StringBuffer buff = new StringBuffer(200);
		buff.append("SELECT ");
		buff.append(" DATE_STAMP_, OPERATOR_, REFERENCE_NAME_, DISPLAY_NAME_, SUMMARY_, CHANGE_DETAILS_");
		buff.append(" FROM AUDITLOGDATA");

		boolean hasWhere = false;
		if (after != null) {
			buff.append(" WHERE DATE_STAMP_ >= ").append(toTSEscapeFormat(after));
			hasWhere = true;
		}
		if (before != null) {
			buff.append(hasWhere ? " AND" : " WHERE");
			buff.append(" DATE_STAMP_ <= ").append(toTSEscapeFormat(before));
			hasWhere = true;
		}
		
		if ((operators != null) && (!operators.isEmpty())) {
			buff.append(hasWhere ? " AND" : " WHERE").append(" OPERATOR_ In ").append("(");
			Iterator<String> it = operators.iterator();
			while (it.hasNext()) {
				String operName = bridge.escapeDbSpecific(escapeDbString(it.next(), bridge.getMaxStringLength()));
				buff.append('\'').append(operName).append('\'');
				if (it.hasNext())
					buff.append(",");
			}
			buff.append(")");
			hasWhere = true;
		}
		if (locPath != null) {
			buff.append(hasWhere ? " AND" : " WHERE").append(" REFERENCE_NAME_ = ").append('\'').append(bridge.escapeDbSpecific(locPath)).append('\'');
			hasWhere = true;
		}

		// make sure the results are in time stamp order, descending
		buff.append(" ORDER BY DATE_STAMP_ DESC");

		String sql = buff.toString();
		// -1 leaves the query unlimited, as toXml uses it.
		if (limitSize != -1) {
			sql = bridge.setLimitOnSelect(sql, limitSize);
		}

		return bridge.executeQuery(sql);
	}

	/**
	 * Writes every row, unfiltered and unpaged, as an AUDIT element with attributes, followed by
	 * the details text and an optional CHANGE-REASON child.
	 */
	public void toXml(XmlPrintWriter out, int indent) throws DatabaseException {

		try {
			Statement stmt = null;
			try {
				stmt = selectLogData(null, null, null, null, -1);

				// we should now have the row data;
				ResultSet rs = stmt.getResultSet();

				while (rs.next()) {
					// time, operator, display, summary, details
					long dateStamp = rs.getTimestamp(1).getTime();
					String operator = unescapeDbString(rs.getString(2));
					String refName = rs.getString(3);
					String dispName = unescapeDbString(rs.getString(4));
					String summary = unescapeDbString(rs.getString(5));
					String details = unescapeDbString(bridge.getLongString(rs, 6));
					// the change reason is stored inside the details column
					String changeReason = null;
					// The reason stays null when details are null or lack the markers, so no
					// CHANGE-REASON element is written.
					if (details != null) {
						Matcher m = CHANGE_DETAIL_AND_REASON_PATTERN.matcher(details);
						if (m.matches()) {
							changeReason = m.group(1);
							details = m.group(2);
						}
					}

					out.indent(indent);
					out.print("<AUDIT");
					out.writeXmlItem("dateStamp", String.valueOf(dateStamp), indent);
					out.writeXmlItem("operator", operator, indent);
					out.writeXmlItem("referenceName", refName, indent);
					out.writeXmlItem("displayName", dispName, indent);
					out.writeXmlItem("summary", summary, indent);
					out.println(">");
					if (details != null && details.length() > 0) {
						out.indent(indent + 6);
						out.println(CJIO.xml(details));
					}
					if (changeReason != null && changeReason.length() > 0) {
						out.indent(indent + 6);
						out.println("<CHANGE-REASON>");
						out.indent(indent + 9);
						out.println(CJIO.xml(changeReason));
						out.indent(indent + 6);
						out.println("</CHANGE-REASON>");
					}

					out.indent(indent);
					out.println("</AUDIT>");
				}
			}
			finally {
				bridge.closeStatement(stmt);
			}
		}
		catch (SQLException ex) {
			if (reestablishConnectionIfNeeded()) {
				toXml(out, indent);
				return;
			}
			notifyUser(ex);
			if (trace.general) trace.error("SQLException", ex);
			throw bridge.convertException(ex);
		}
	}

	/**
	 * <p>
	 * Re-escapes stored operator names, display paths and summaries that cannot be unescaped.
	 * </p>
	 */
	public void upgradeAuditDB() throws DatabaseException {
		// Sets hold each distinct bad value once, so each becomes a single UPDATE covering all
		// rows that share it.
		Set operatorNamesToUpgrade = new HashSet();
		Set displayPathsToUpgrade = new HashSet();
		Set auditSummariesToUpgrade = new HashSet();

		collectAuditLogInfoToUpgrade(operatorNamesToUpgrade, displayPathsToUpgrade, auditSummariesToUpgrade);

		Iterator it = operatorNamesToUpgrade.iterator();

		// For each operator name, get all its audit log record.
		while (it.hasNext()) {
			String operatorName = (String) it.next();
			// there may be more than one audit record under this operator name, but the same unescapable name format.
			upgradeAuditLog("OPERATOR_", operatorName);
		}

		Iterator displayPathIterator = displayPathsToUpgrade.iterator();

		// For each display path, get all its audit log record.
		while (displayPathIterator.hasNext()) {
			String displayPath = (String) displayPathIterator.next();
			// there may be more than one audit record under this display name, but the same unescapable name format.
			upgradeAuditLog("DISPLAY_NAME_", displayPath);
		}

		Iterator auditSummaryIterator = auditSummariesToUpgrade.iterator();

		// For each audit summary, get all its audit log record.
		while (auditSummaryIterator.hasNext()) {
			String auditSummary = (String) auditSummaryIterator.next();
			// there may be more than one audit record with this summary, but the same unescapable format.
			upgradeAuditLog("SUMMARY_", auditSummary);
		}
	}

	/**
	 * Reads raw column values without unescaping and collects those that fail strict unescaping,
	 * per column.
	 */
	private void collectAuditLogInfoToUpgrade(Set operatorNamesToUpgrade, Set displayPathsToUpgrade, Set auditSummariesToUpgrade)
			throws DatabaseException
	{
		StringBuffer buff = new StringBuffer(200);

		buff.append("Select ");
		buff.append(" DATE_STAMP_, OPERATOR_, REFERENCE_NAME_, DISPLAY_NAME_, SUMMARY_, CHANGE_DETAILS_");
		buff.append(" From AUDITLOGDATA");
		buff.append(" Order By DATE_STAMP_");

		Statement stmt = null;

		try {
			stmt = bridge.executeQuery(buff.toString());

			ResultSet rs = stmt.getResultSet();

			while (rs.next()) {
				String operatorName = rs.getString(2);
				String displayPath = rs.getString(4);
				String auditSummary = rs.getString(5);

				if (cannotUnescape(operatorName)) operatorNamesToUpgrade.add(operatorName);
				if (cannotUnescape(displayPath)) displayPathsToUpgrade.add(displayPath);
				if (cannotUnescape(auditSummary)) auditSummariesToUpgrade.add(auditSummary);
			}
		}
		catch (SQLException ex) {
			if (reestablishConnectionIfNeeded()) {
				collectAuditLogInfoToUpgrade(operatorNamesToUpgrade, displayPathsToUpgrade, auditSummariesToUpgrade);
				return;
			}
			notifyUser(ex);
			final String msg = "Error when selecting audit log record: ";
			if (trace.general) trace.error(msg, ex);
			throw bridge.convertException(msg, ex);
		}
		finally {
			bridge.closeStatement(stmt);
		}
	}

	/**
	 * Rewrites every row whose column holds exactly the raw value with its escaped form; the WHERE
	 * side uses only escapeDbSpecific so it matches the stored text. columnName is concatenated
	 * into the SQL unescaped, and each value is committed on its own.
	 */
	private void upgradeAuditLog(String columnName, String value) throws DatabaseException {
		StringBuffer buff = new StringBuffer(200);

		buff.append("Update AUDITLOGDATA Set ").append(columnName).append(" = ").append("'");
		buff.append(bridge.escapeDbSpecific(escapeDbString(value, bridge.getMaxStringLength()))).append("'");
		buff.append(" Where ").append(columnName).append(" = '");
		buff.append(bridge.escapeDbSpecific(value)).append("'");

		try {
			bridge.executeUpdate(buff.toString());

			bridge.commit();
		}
		catch (SQLException ex) {
			if (reestablishConnectionIfNeeded()) {
				upgradeAuditLog(columnName, value);
				return;
			}
			notifyUser(ex);
			final String msg = "Error when updating audit log database: ";
			if (trace.general) trace.error(msg, ex);
			throw bridge.convertException(msg, ex);
		}
	}

	/**
	 * Strict unescaping throws on values it cannot decode; any exception marks the value for
	 * upgrade.
	 */
	private static boolean cannotUnescape(String dbString) {

		try {
			unescapeDbString(dbString, true);
		}
		catch (Exception e) {
			return true; // if an exception happens, we could not unescape
		}
		return false; // unescape works
	}

	public static void doAutoDeleteNow() throws CJException {
		// Uses the current deletionAge; at its default of 0 the cutoff is the current time, so
		// every existing record is deleted.
		execAutoDelete(deletionAge);
	}

	/**
	 * Limits replication to the single audit table.
	 */
	private class AuditReplicationProducerImpl
			extends BaseReplicationProducerImpl
			implements AuditReplicationProducer
	{
		public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback)
				throws Exception
		{
			super.replicateTo(consumer, feedback);
		}

		protected List getReplicationTables() {
			return Arrays.asList(new DatabaseDefinition.TableDefinition[]{auditLogDataTableDefinition});
		}
	}

	private class AuditReplicationConsumerImpl
			extends BaseReplicationConsumerImpl
			implements AuditReplicationConsumer
	{
		public void consumeRow(ColumnData[] coldata) throws Exception {
			// Identity comparison works because the base consumer holds the same static definition
			// object; audit rows go through consumeByTruncatingLongRowsHelper, and other tables
			// use the default handling.
			if (currentTable == AuditDB.auditLogDataTableDefinition) {
				consumeByTruncatingLongRowsHelper(coldata, currentTableSQL);
				return;
			}

			super.consumeRow(coldata);
		}
	}
}
