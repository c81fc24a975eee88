/*
 * Adapts the shared JDBC bridge to MySQL. It supplies MySQL column type names and checks them
 * against the types the database reports, appends LIMIT clauses, escapes quotes and backslashes,
 * and asks the driver to stream query rows. For the trend data table it adds a max_rows table
 * option and batches rows into one multi-row insert: begin writes the column header once, and each
 * addToSQL call appends another parenthesised values group.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition.ColumnDefinition;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Interface to MySQL database.
 */
class MySQLBridge extends JdbcOdbcBridge {

	private static final CJTrace trace = new CJTrace(MySQLBridge.class);

	String getType() {
		return "MySQL";
	}


	/**
	 * Integer.MIN_VALUE is the fetch size that MySQL's driver treats as a request to stream rows
	 * one at a time. A streamed result must be fully read or closed before the connection runs
	 * another statement.
	 */
	public Statement executeQuery(String sql)
	throws SQLException {
		// To make mysql behave like other databases, don't hold all rows in memory
		return super.executeQuery(sql, Integer.MIN_VALUE);
	}

	/**
	 * The key name is unused because MySQL drops a primary key by table alone.
	 */
	public String getDropPrimaryKeyString(TableDefinition td, String dbPrimaryKeyName) {
		return "alter table " + td.getName() + " drop primary key";
	}

	public List getAdditionalTableStmts(TableDefinition td) {
		// Only the trend data table gets an extra statement; every other table gets the shared
		// empty immutable list.
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			// Allow the table to be greater than 2 gigs, but will therefore use more disk space
			return Collections.singletonList("Alter Table TRENDDATA max_rows = 4294967295");
		}
		return Collections.EMPTY_LIST;
	}


	/**
	 * The limit always goes at the very end, so "select * from T order by x" with 50 becomes
	 * "select * from T order by x LIMIT 50".
	 */
	public String setLimitOnSelect(String sql, int maxCount) {
		StringBuffer buff = new StringBuffer(sql.length() + 10);
		buff.append(sql);
		buff.append(" LIMIT ");
		buff.append(maxCount);
		if(trace.detail) trace.info("After including limit, select stmt is :" + buff.toString());
		return buff.toString();
	}

	public String convertTypeToDBSpecific(int type, int size) {
		switch (type) {
			case BaseDB.LONG:
				return "BIGINT";
			case BaseDB.INTEGER:
				return "INTEGER";
			case BaseDB.SHORT:
				return "SMALLINT";
			case BaseDB.STRING:
				// A size of -1 means use the configured maximum string length.
				if (size == -1)
					size = getMaxStringLength();
				// The 255 threshold must match verifyType: size 100 gives VARCHAR(100), while 255
				// or more gives TEXT.
				if (size < 255)
					return "VARCHAR(" + size + ")";
				else
					return "TEXT"; // Can't just change from TEXT to VARCHAR so don't allow it
			case BaseDB.LONGSTRING:
				return "TEXT";
			case BaseDB.TIMESTAMP:
				return "DATETIME";
			case BaseDB.BLOB:
				return "LONGBLOB";
			case BaseDB.BOOLEAN:
				return "VARCHAR(1)";
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	public boolean verifyType(int type, int size, String dbType, int dbSize) {
		// MariaDB's driver reports the type names in upper case.
		dbType = dbType.toLowerCase();
		switch (type) {
			case BaseDB.LONG:
				return(dbType.equals("bigint"));
			case BaseDB.INTEGER:
				// MySQL reports INTEGER columns under the name int.
				return(dbType.equals("int"));
			case BaseDB.SHORT:
				return(dbType.equals("smallint"));
			case BaseDB.STRING:
				if (size == -1) size = getMaxStringLength();
				// A varchar only verifies when its declared size equals the requested size
				// exactly.
				if (size < 255)
					return dbType.equals("varchar") && size == dbSize;
				else
					return dbType.equals("text");
			case BaseDB.LONGSTRING:
				return(dbType.equals("text"));
			case BaseDB.TIMESTAMP:
				return(dbType.equals("datetime"));
			case BaseDB.BLOB:
				return(dbType.equals("longblob"));
			case BaseDB.BOOLEAN:
				// Either varchar or char of length 1 is accepted for booleans.
				return (dbType.equals("varchar") || dbType.equals("char")) && dbSize == 1;
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Parallel arrays: each character maps to the string at the same index, so ' becomes '' and \
	 * becomes \\.
	 */
	private static final char[] dbCharList = {'\'', '\\'};
	private static final String[] dbStringList = {"''", "\\\\"};

	/**
	 * There is special escaping required for single quote and backslash.
	 */
	public String escapeDbSpecific(String s) {
		// For example, it's becomes it''s.
		return CJIO.escape(s, dbCharList, dbStringList, false);		
	}

	protected Batcher createBatcher(TableDefinition td) {
		// Only the trend data table gets the multi-row insert batcher; other tables keep the
		// inherited choice.
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			return new MultiInsertBatcher(td);
		}
		return super.createBatcher(td);
	}

	/**
	 * An inner class, so it can hand the enclosing bridge to its parent batcher.
	 */
	public class MultiInsertBatcher extends com.callazo.green.core.database.batcher.MultiInsertBatcher {

		public MultiInsertBatcher(TableDefinition td) {
			super(MySQLBridge.this, td);
		}

		/**
		 * After this call the buffer holds "Insert Into T (A,B) Values ", and rows are appended
		 * behind it.
		 */
		public void begin() {
			super.begin();
			currentInsertBuffer.append(getBasicInsertString());
			currentInsertBuffer.append( " Values ");
		}

		protected int addToSQL(ColumnData[] data) {
			// A trailing ')' means an earlier values group is already present, so a separator is
			// needed. Right after begin, the buffer ends in "Values ", so the first group gets no
			// comma.
			if(currentInsertBuffer.charAt(currentInsertBuffer.length() - 1) == ')')
				currentInsertBuffer.append(", ");
			currentInsertBuffer.append("(");
			// Returns whatever count appendColumnData reports for this row.
			return appendColumnData(currentInsertBuffer, data);
		}

		/**
		 * With columns A and B this returns "Insert Into T (A,B)", with no trailing space.
		 */
		public String getBasicInsertString() {
			List columns   = currentTable.getColumns();
			StringBuffer buff = new StringBuffer();
			buff.append("Insert Into ").append(currentTable.getName());
			buff.append(" (");
			Iterator it = columns.iterator();
			while (it.hasNext()) {
				ColumnDefinition cd = (ColumnDefinition)it.next();
				buff.append(cd.getName());
				if(it.hasNext()) buff.append(",");
			}
			buff.append(")");
			return buff.toString();
		}
	}

}
