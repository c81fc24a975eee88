package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.batcher.StatementNoBatcher;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface to MS SQL Server database.
 */
class SQLServerBridge extends JdbcOdbcBridge {

	private static final CJTrace trace = new CJTrace(SQLServerBridge.class);

	String getType() {
		return "SQLServer";
	}

	/**
	 * SQL strings found to need a new statement on every use; each distinct string is added only
	 * once.
	 */
	private List mustRecreatePS = new ArrayList(2);
	/**
	 * A single flag is enough because the monitor stays held from getPreparedStatement until
	 * finishPreparedStatement.
	 */
	private boolean mustClosePS = false;

	/**
	 * Assumes sql starts with "select " (seven characters): "select * from t" becomes "select TOP
	 * 10 * from t".
	 */
	public String setLimitOnSelect(String sql, int maxCount) {
		StringBuffer buff = new StringBuffer(sql.length() + 10);
		buff = buff.append(sql.substring(0,7));
		buff.append("TOP ");
		buff.append(maxCount);
		buff.append(sql.substring(6));
		if(trace.detail) trace.info("After including limit, select stmt is :" + buff);
		return buff.toString();
	}

	public String convertTypeToDBSpecific(int type,int size) {
		switch(type) {
			case BaseDB.LONG:   return "NUMERIC(20,0)";
			case BaseDB.INTEGER:   return "INTEGER";
			case BaseDB.SHORT:   return "SMALLINT";
			case BaseDB.STRING:
				if(size == -1)
					size = getMaxStringLength();
				return "VARCHAR(" + size + ")";
			case BaseDB.LONGSTRING:   return "TEXT";
			case BaseDB.TIMESTAMP:   return "DATETIME";
			case BaseDB.BLOB:   return "IMAGE";
			case BaseDB.BOOLEAN:   return "VARCHAR(1)";
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Only type names are compared for integers, so NUMERIC(20,0) matches any numeric column.
	 */
	public boolean verifyType(int type, int size, String dbType, int dbSize) {
		switch(type) {
			case BaseDB.LONG:   return(dbType.equals("numeric"));
			case BaseDB.INTEGER:   return(dbType.equals("int"));
			case BaseDB.SHORT:   return(dbType.equals("smallint"));
			case BaseDB.STRING:
				if(size == -1)
					size = getMaxStringLength();
				return dbType.equals("varchar") && size == dbSize;
			case BaseDB.LONGSTRING:   return(dbType.equals("text"));
			case BaseDB.TIMESTAMP:   return(dbType.equals("datetime"));
			case BaseDB.BLOB:   return(dbType.equals("image"));
			case BaseDB.BOOLEAN:   return(dbType.equals("varchar") && dbSize == 1);
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	/**
	 * Statements that must be recreated are not cached; they are flagged to be closed
	 * when finished.  The monitor stays held unless an exception is thrown.
	 */
	public PreparedStatement getPreparedStatement(String sql)
	throws SQLException {
		acquireMonitor();
		try {
			PreparedStatement ps = (PreparedStatement)preparedStatementMap.get(sql);
			if (ps == null) {
				assertNotClosed();
				ps = new PreparedStatementWrapper(sql, conn.prepareStatement(sql));
				if (!mustRecreatePS.contains(sql)) {
					if (mustRecreate(sql))
						mustRecreatePS.add(sql);
					else {
						preparedStatementMap.put(sql, ps);
						return ps;
					}
				}
				// If we have gotten here then the statement must only be used once;
				// schedule it to be closed when finished (the monitor is still held)
				mustClosePS = true;
			}
			return ps;
		} catch (SQLException e) {
			releaseMonitor();
			throw e;
		} catch (RuntimeException e) {
			releaseMonitor();
			throw e;
		} catch (Error e) {
			releaseMonitor();
			throw e;
		}
	}

	/**
	 * The flag is reset and the monitor released in finally, even when close throws.
	 */
	public void finishPreparedStatement(PreparedStatement ps) {
		// If we have flagged this statement to never be reused then clean up here
		if (mustClosePS) {
			assertMonitor();
			try {
				if (ps != null) ps.close();
			} catch (SQLException e) {
				if(trace.on) trace.error("PreparedStatement.close() threw an exception!! ", e);
			} finally {
				mustClosePS = false;
				releaseMonitor();
			}
		}
		else {
			super.finishPreparedStatement(ps);
		}
	}

	/**
	 * Statements not flagged for recreation are run as plain SQL with the
	 * escaped parameter values inlined in place of each '?'.
	 */
	public int executeUpdate(PreparedStatement ps)
	throws SQLException {
		PreparedStatementWrapper psw = (PreparedStatementWrapper)ps;
		if(!mustRecreatePS.contains(psw.stmt)) {
			StringBuffer insertStmt = new StringBuffer(psw.stmt);
			int argIdx = 0;
			// Each value is quoted and escaped, e.g. "Values (?,?)" with x and y becomes "Values
			// ('x','y')"; argIdx moves past the inserted text so a '?' inside a value is not
			// replaced.
			for(int i = 0; i < psw.paramData.length; i++) {
				String arg = "'" + escapeDbSpecific(psw.paramData[i]) + "'";
				argIdx = insertStmt.indexOf("?", argIdx);
				insertStmt.replace(argIdx, argIdx + 1, arg);
				argIdx += arg.length();
			}
			// The monitor is released around the plain update and reacquired afterwards, whatever
			// the outcome.
			releaseMonitor();
			try {
				return executeUpdate(insertStmt.toString());
			} finally {
				acquireMonitor();   // The caller expects the monitor to still be held
			}
		}
		else {
			return super.executeUpdate(ps);
		}
	}

	/**
	 * Update and Insert statements on blob data columns are recreated for each use.
	 *
	 * @param sql The statement to check
	 * @return True if parameter must be recreated each time
	 */
	private boolean mustRecreate(String sql) {
		if ( !(sql.startsWith("Update") || (sql.startsWith("Insert")) ))
			return false;
		return sql.indexOf("BLOB_DATA_") != -1;
	}

	/**
	 * An empty table, or one with no sysindexes row where rowcnt > 0, falls through to the generic
	 * count.
	 */
	public long countRowsInTable(TableDefinition tableDefinition)
	throws SQLException {
		// Read the row count from sysindexes; if this fails then go the slow route.
		Statement stmt = null;
		try {
			stmt = executeQuery("Select rowcnt from sysindexes where object_name(id) = '"+tableDefinition.getName()+"' and rowcnt > 0");
			if(stmt.getResultSet().next())
				return stmt.getResultSet().getLong(1);
		} catch (SQLException e) {
			if(trace.on) trace.error("Problem counting rows in table, falling back to the slow, generic way.  Error: ", e);
		} finally {
			closeStatement(stmt);
		}
		return super.countRowsInTable(tableDefinition);
	}

	/**
	 * The trend data table is written without batching; other tables use the default batcher.
	 */
	protected Batcher createBatcher(TableDefinition td) {
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			return new StatementNoBatcher(this, td);
		}
		return super.createBatcher(td);
	}

}
