/*
 * Adapts the shared JDBC bridge to PostgreSQL. A flag records whether any update has run since the
 * last commit or rollback. When a statement is closed while no update is pending, the bridge rolls
 * back to end the transaction that the reads opened. Queries fetch in blocks, table names are
 * lower-cased for key lookups, and the trend data table is batched as a string of single-row
 * inserts separated by semicolons.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Interface to PostgreSQL database.
 */
public class PostgreSQLBridge extends JdbcOdbcBridge {

	private static final CJTrace trace = new CJTrace(PostgreSQLBridge.class);

	String getType() {
		return "PostgreSQL";
	}

	/**
	 * Set once an insert or update has been done; cleared again by commit or rollback.
	 */
	private boolean inTransaction;

	public int executeUpdate(PreparedStatement ps)
			throws SQLException {
		// Each of the four update entry points sets the flag before delegating, so the flag stays
		// set even if the update throws.
		inTransaction = true;
		return super.executeUpdate(ps);
	}

	public int executeUpdateNow(PreparedStatement ps)
			throws SQLException {
		inTransaction = true;
		return super.executeUpdateNow(ps);
	}

	public int executeUpdate(String sql)
			throws SQLException {
		inTransaction = true;
		return super.executeUpdate(sql);
	}

	public int executeUpdateNow(String sql)
			throws SQLException {
		inTransaction = true;
		return super.executeUpdateNow(sql);
	}

	public void commit()
			throws SQLException {
		// The flag is cleared only after the commit returns; if it throws, the flag stays set.
		super.commit();
		inTransaction = false;
	}

	public void rollback() {
		super.rollback();
		inTransaction = false;
	}

	public void closeStatement(Statement stmt) {
		super.closeStatement(stmt);
		// When the flag is set, no rollback happens here, so pending updates survive until commit
		// or rollback clears it.
		if (!inTransaction) {
			// Nothing was updated, so end the open transaction
			super.rollback();
		}
	}

	public void finishPreparedStatement(PreparedStatement ps) {
		super.finishPreparedStatement(ps);
		if (!inTransaction) {
			// Nothing was updated, so end the open transaction
			super.rollback();
		}
	}

	/**
	 * A fetch size of 1000 lets the driver page through large results instead of loading them
	 * whole.
	 */
	public Statement executeQuery(String sql)
	throws SQLException {
		// Fetch 1000 rows at a time
		return super.executeQuery(sql, 1000);
	}

	/**
	 * The limit is appended at the end, so "select * from T" with 5 becomes "select * from T LIMIT
	 * 5".
	 */
	public String setLimitOnSelect(String sql, int maxCount) {
		StringBuffer buff = new StringBuffer(sql.length() + 10);
		buff.append(sql);
		buff.append(" LIMIT ");
		buff.append(maxCount);
		if(trace.detail) trace.info("After including limit, select stmt is :" + buff.toString());
		return buff.toString();
	}

	/**
	 * Make sure we use lowercase version of table name
	 * @param dmd DatabaseMetaData object
	 * @param tableName the database table name
	 * @return the primary key information
	 * @throws SQLException if a database access error occurs
	 */
	public Map getPrimaryKeyInfo(DatabaseMetaData dmd, String tableName)
	throws SQLException {
		// PostgreSQL folds unquoted identifiers to lower case, and the metadata lookup matches
		// names exactly.
		return super.getPrimaryKeyInfo(dmd, tableName.toLowerCase());
	}

	public String getDropPrimaryKeyString(TableDefinition td, String dbPrimaryKeyName) {
		// Here the primary key is dropped as an index by its database name; the table definition
		// is unused.
		return "drop index " + dbPrimaryKeyName;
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
				if (size == -1)
					size = getMaxStringLength();
				// The 255 threshold matches verifyType: size 100 gives VARCHAR(100), while 255 or
				// more gives TEXT.
				if(size < 255)
					return "VARCHAR("+size+")";
				else
					return "TEXT";
			case BaseDB.LONGSTRING:
				return "TEXT";
			case BaseDB.TIMESTAMP:
				return "TIMESTAMP";
			case BaseDB.BLOB:
				return "BYTEA";
			case BaseDB.BOOLEAN:
				return "VARCHAR(1)";
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Compared against PostgreSQL's internal type names (int8, int4, int2), which metadata reports
	 * in lower case.
	 */
	public boolean verifyType(int type, int size, String dbType, int dbSize) {
		switch (type) {
			case BaseDB.LONG:
				return(dbType.equals("int8"));
			case BaseDB.INTEGER:
				return(dbType.equals("int4"));
			case BaseDB.SHORT:
				return(dbType.equals("int2"));
			case BaseDB.STRING:
				if (size == -1) size = getMaxStringLength();
				if (size < 255)
					return dbType.equals("varchar") && size == dbSize;					
				else
					return dbType.equals("text");
			case BaseDB.LONGSTRING:
				return(dbType.equals("text"));
			case BaseDB.TIMESTAMP:
				// Columns with or without time zone both verify as timestamps.
				return dbType.equals("timestamptz") || dbType.equals("timestamp");
			case BaseDB.BLOB:
				return(dbType.equals("bytea"));
			case BaseDB.BOOLEAN:
				return (dbType.equals("varchar") && dbSize == 1 );
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Parallel arrays: ' becomes '' and \ becomes \\, each paired by index.
	 */
	private static final char[] dbCharList = {'\'', '\\'};
	private static final String[] dbStringList = {"''", "\\\\"};

	/**
	 * There is special escaping required for single quote and backslash.
	 */
	public String escapeDbSpecific(String s) {
		return CJIO.escape(s, dbCharList, dbStringList, false);
	}

	protected Batcher createBatcher(TableDefinition td) {
		// Only the trend data table uses the statement-chaining batcher; other tables keep the
		// inherited one.
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			return new MultiInsertBatcher(td);
		}
		return super.createBatcher(td);
	}

	public class MultiInsertBatcher extends com.callazo.green.core.database.batcher.MultiInsertBatcher {

		public MultiInsertBatcher(TableDefinition td) {
			super(PostgreSQLBridge.this, td);
		}

		/**
		 * Each row repeats the full insert header and ends with "; ", so the buffer holds one
		 * complete statement per row. The count from appendColumnData passes through.
		 */
		protected int addToSQL(ColumnData[] data) {
			currentInsertBuffer.append( getBasicInsertString());
			int bytesWritten = appendColumnData(currentInsertBuffer, data);
			currentInsertBuffer.append( "; ");
			return bytesWritten;
		}

	}
}
