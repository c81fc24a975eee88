/*
 * Adapts the shared JDBC bridge to Oracle. It maps column types, limits selects by splicing a
 * ROWNUM condition into the WHERE clause, and reads and writes CLOB text through character
 * streams. Error codes are reported as the vendor's numeric code, and the trend data table is
 * batched with prepared statements, up to a configurable batch size.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.batcher.PreparedStatementBatcher;
import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to Oracle database.
 */
class OracleBridge extends JdbcOdbcBridge {

	private static final CJTrace trace = new CJTrace(OracleBridge.class);

	String getType() {
		return "Oracle";
	}

	/**
	 * The lower-cased copy is only for searching; slices come from the original sql. For example,
	 * "select a from T where x=1 order by a" with 10 becomes "select a from T where ROWNUM <= 10
	 * AND (x=1) order by a". The first "where" anywhere in the text is the one used.
	 */
	public String setLimitOnSelect(String sql, int maxCount) {
		StringBuffer buff = new StringBuffer(sql.length() + 17);
		String lcSql = sql.toLowerCase();
		int index = lcSql.indexOf("where");
		if(index != -1) {
			buff.append(sql.substring(0, index + 5));
			buff.append(" ROWNUM <= ");
			buff.append(maxCount);
			int end = conditionEnd(lcSql, index + 6);
			buff.append(" AND (");
			buff.append(sql.substring(index + 6, end));
			buff.append(")");
			buff.append(sql.substring(end));
		}
		else {
			// With no where clause, the condition goes after the first word following "from ", so
			// "select a from T order by a" becomes "select a from T WHERE ROWNUM <= 10 order by
			// a".
			int fromLoc = lcSql.indexOf("from ");
			int insertLoc = lcSql.indexOf(' ', fromLoc + 6);
			if (insertLoc == -1) insertLoc = sql.length();
			buff.append(sql.substring(0,insertLoc));
			buff.append(" WHERE ROWNUM <= ");
			buff.append(maxCount);
			buff.append(sql.substring(insertLoc));
		}
		if(trace.detail) trace.info("After including limit, select stmt is :" + buff.toString());
		return buff.toString();
	}

	/**
	 * Returns the earliest " group by" or " order by" at or after start, or the string length when
	 * neither appears. This is where the original condition stops.
	 */
	private static int conditionEnd(String lcSql, int start) {
		int end = lcSql.length();
		int group = lcSql.indexOf(" group by", start);
		if (group != -1 && group < end) end = group;
		int order = lcSql.indexOf(" order by", start);
		if (order != -1 && order < end) end = order;
		return Math.max(end, start);
	}

	public String convertTypeToDBSpecific(int type, int size) {
		switch (type) {
			case BaseDB.LONG:
				return "NUMBER";
			case BaseDB.INTEGER:
				return "NUMBER(12)";
			case BaseDB.SHORT:
				return "NUMBER(8)";
			// Oracle strings always become VARCHAR of the given size; there is no text-type
			// threshold here.
			case BaseDB.STRING:
				if (size == -1)
					size = getMaxStringLength();
				return "VARCHAR("+size+")";
			case BaseDB.LONGSTRING:
				return "CLOB";
			case BaseDB.TIMESTAMP:
				return "DATE";
			case BaseDB.BLOB:
				return "LONG RAW";
			case BaseDB.BOOLEAN:
				return "VARCHAR(1)";
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	public boolean verifyType(int type, int size, String dbType, int dbSize) {
		switch (type) {
			// All three integer kinds are created as NUMBER variants, so each one only checks the
			// base type name.
			case BaseDB.LONG:
				return(dbType.equals("NUMBER"));
			case BaseDB.INTEGER:
				return(dbType.equals("NUMBER"));
			case BaseDB.SHORT:
				return(dbType.equals("NUMBER"));
			case BaseDB.STRING:
				if (size == -1) size = getMaxStringLength();
				// Columns created as VARCHAR are reported by Oracle as VARCHAR2, so that is the
				// name compared.
				return dbType.equals("VARCHAR2") && size == dbSize;
			case BaseDB.LONGSTRING:
				return(dbType.equals("CLOB"));
			case BaseDB.TIMESTAMP:
				return(dbType.equals("DATE"));
			case BaseDB.BLOB:
				return(dbType.equals("LONG RAW"));
			case BaseDB.BOOLEAN:
				return (dbType.equals("VARCHAR2") && dbSize == 1);
			default:
				throw new CJRuntimeException("Unknown type " + type);
		}
	}

	public String getLongString(ResultSet rs, int index)
	throws SQLException {
		// A null column yields null. Otherwise the CLOB is read one character at a time until the
		// reader returns -1.
		Clob clob = rs.getClob(index);
		if (clob == null) return null;
		Reader reader = clob.getCharacterStream();
		StringBuffer buff = new StringBuffer();
		int i;
		try {
			while ((i = reader.read()) != -1)
				buff.append((char)i);
		} catch (IOException e) {
			String msg = "Unable to retrieve value from database :";
			if(trace.general) trace.error(msg, e);
			// An IOException is logged and rethrown as an SQLException that carries its message.
			throw new SQLException(msg+e.getMessage());
		}
		return buff.toString();
	}

	public void setLongString(PreparedStatement ps, int index, String value)
	throws SQLException {
		Reader reader = new StringReader(value);
		// The stream length is the string's character count.
		ps.setCharacterStream(index, reader, value.length());
	}

	protected String getErrorCodeString(SQLException e) {
		// Uses the vendor's numeric code, turned into a string for message lookup.
		return String.valueOf(e.getErrorCode());
	}


	protected Batcher createBatcher(TableDefinition td) {
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			return new PreparedStatementBatcher(this, td);
		}
		return super.createBatcher(td);
	}

	public int getMaxBatchSize() {
		// Reads database.max.batchsize, defaulting to 100.
		return Core.getIntProperty("database.max.batchsize", 100);
	}
}
