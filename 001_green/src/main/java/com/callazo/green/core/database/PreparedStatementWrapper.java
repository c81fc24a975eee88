package com.callazo.green.core.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A PreparedStatement that keeps its SQL text (stmt) and the values last set for its parameters
 * (paramData, in string form, null for SQL NULL), so that a bridge can rebuild or log the
 * statement. Everything else is passed to the driver's statement.
 */
public class PreparedStatementWrapper implements PreparedStatement
{
    /**
     * The SQL text as given to the constructor. It is package-visible so that a bridge in this
     * package can read it with paramData.
     */
    final String stmt;
    /**
     * Holds one slot per '?' in stmt, with slot 0 for parameter 1. A slot is null both for SQL
     * NULL and for a parameter that was never set.
     */
    final String[] paramData;
    private final PreparedStatement ps;

    /**
     * Every '?' character in sql adds a slot, so "UPDATE t SET a=? WHERE b=?" gives two slots. The
     * sql argument must not be null.
     */
    public PreparedStatementWrapper(String sql, PreparedStatement ps)
    {
        this.stmt = sql;
        this.ps = ps;
        int count = 0;
        for (int i = sql.indexOf('?'); i >= 0; i = sql.indexOf('?', i + 1))
            count++;
        this.paramData = new String[count];
    }

    /**
     * An index outside 1..paramData.length is not recorded, but the setter still passes it to the
     * driver, which decides whether it is valid. Values are kept as String.valueOf text, so a
     * stream, reader, byte array or LOB is kept as its object text, not its contents.
     */
    private void record(int index, Object value)
    {
        if (index >= 1 && index <= paramData.length)
            paramData[index - 1] = (value == null) ? null : String.valueOf(value);
    }

    /**
     * Shows the statement text and then the recorded values. For example, "UPDATE t SET a=? WHERE
     * b=? [5, null]" after only setInt(1, 5).
     */
    public String toString()
    {
        return stmt + " " + Arrays.toString(paramData);
    }

    /**
     * Neither keeps nor clears paramData, so after several batched rows only the values set last
     * are shown.
     */
    public void addBatch() throws SQLException
    {
        ps.addBatch();
    }

    /**
     * Runs its own SQL through the driver and leaves stmt and paramData as they are.
     */
    public void addBatch(String a0) throws SQLException
    {
        ps.addBatch(a0);
    }

    public void cancel() throws SQLException
    {
        ps.cancel();
    }

    public void clearBatch() throws SQLException
    {
        ps.clearBatch();
    }

    /**
     * Empties the record first, so toString shows all nulls afterwards.
     */
    public void clearParameters() throws SQLException
    {
        Arrays.fill(paramData, null);
        ps.clearParameters();
    }

    public void clearWarnings() throws SQLException
    {
        ps.clearWarnings();
    }

    public void close() throws SQLException
    {
        ps.close();
    }

    public void closeOnCompletion() throws SQLException
    {
        ps.closeOnCompletion();
    }

    public String enquoteIdentifier(String a0, boolean a1) throws SQLException
    {
        return ps.enquoteIdentifier(a0, a1);
    }

    public String enquoteLiteral(String a0) throws SQLException
    {
        return ps.enquoteLiteral(a0);
    }

    public String enquoteNCharLiteral(String a0) throws SQLException
    {
        return ps.enquoteNCharLiteral(a0);
    }

    public boolean execute() throws SQLException
    {
        return ps.execute();
    }

    /**
     * The forms of execute, executeUpdate and executeLargeUpdate that take SQL text pass it
     * straight to the driver. They leave stmt and paramData unchanged, so toString still shows the
     * prepared text.
     */
    public boolean execute(String a0, int[] a1) throws SQLException
    {
        return ps.execute(a0, a1);
    }

    public boolean execute(String a0, String[] a1) throws SQLException
    {
        return ps.execute(a0, a1);
    }

    public boolean execute(String a0, int a1) throws SQLException
    {
        return ps.execute(a0, a1);
    }

    public boolean execute(String a0) throws SQLException
    {
        return ps.execute(a0);
    }

    public int[] executeBatch() throws SQLException
    {
        return ps.executeBatch();
    }

    public long[] executeLargeBatch() throws SQLException
    {
        return ps.executeLargeBatch();
    }

    public long executeLargeUpdate() throws SQLException
    {
        return ps.executeLargeUpdate();
    }

    public long executeLargeUpdate(String a0, int[] a1) throws SQLException
    {
        return ps.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(String a0, String[] a1) throws SQLException
    {
        return ps.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(String a0, int a1) throws SQLException
    {
        return ps.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(String a0) throws SQLException
    {
        return ps.executeLargeUpdate(a0);
    }

    public java.sql.ResultSet executeQuery() throws SQLException
    {
        return ps.executeQuery();
    }

    public java.sql.ResultSet executeQuery(String a0) throws SQLException
    {
        return ps.executeQuery(a0);
    }

    public int executeUpdate() throws SQLException
    {
        return ps.executeUpdate();
    }

    public int executeUpdate(String a0, int[] a1) throws SQLException
    {
        return ps.executeUpdate(a0, a1);
    }

    public int executeUpdate(String a0, String[] a1) throws SQLException
    {
        return ps.executeUpdate(a0, a1);
    }

    public int executeUpdate(String a0, int a1) throws SQLException
    {
        return ps.executeUpdate(a0, a1);
    }

    public int executeUpdate(String a0) throws SQLException
    {
        return ps.executeUpdate(a0);
    }

    public java.sql.Connection getConnection() throws SQLException
    {
        return ps.getConnection();
    }

    public int getFetchDirection() throws SQLException
    {
        return ps.getFetchDirection();
    }

    public int getFetchSize() throws SQLException
    {
        return ps.getFetchSize();
    }

    public java.sql.ResultSet getGeneratedKeys() throws SQLException
    {
        return ps.getGeneratedKeys();
    }

    public long getLargeMaxRows() throws SQLException
    {
        return ps.getLargeMaxRows();
    }

    public long getLargeUpdateCount() throws SQLException
    {
        return ps.getLargeUpdateCount();
    }

    public int getMaxFieldSize() throws SQLException
    {
        return ps.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException
    {
        return ps.getMaxRows();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException
    {
        return ps.getMetaData();
    }

    public boolean getMoreResults() throws SQLException
    {
        return ps.getMoreResults();
    }

    public boolean getMoreResults(int a0) throws SQLException
    {
        return ps.getMoreResults(a0);
    }

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException
    {
        return ps.getParameterMetaData();
    }

    public int getQueryTimeout() throws SQLException
    {
        return ps.getQueryTimeout();
    }

    public java.sql.ResultSet getResultSet() throws SQLException
    {
        return ps.getResultSet();
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return ps.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException
    {
        return ps.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException
    {
        return ps.getResultSetType();
    }

    public int getUpdateCount() throws SQLException
    {
        return ps.getUpdateCount();
    }

    public java.sql.SQLWarning getWarnings() throws SQLException
    {
        return ps.getWarnings();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return ps.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException
    {
        return ps.isClosed();
    }

    public boolean isPoolable() throws SQLException
    {
        return ps.isPoolable();
    }

    public boolean isSimpleIdentifier(String a0) throws SQLException
    {
        return ps.isSimpleIdentifier(a0);
    }

    /**
     * Asks the driver's statement, not this wrapper, so the answer does not cover
     * PreparedStatementWrapper itself.
     */
    public boolean isWrapperFor(Class<?> a0) throws SQLException
    {
        return ps.isWrapperFor(a0);
    }

    /**
     * Every indexed setter records its value before calling the driver, so the record keeps the
     * value even when the driver call throws.
     */
    public void setArray(int a0, java.sql.Array a1) throws SQLException
    {
        record(a0, a1);
        ps.setArray(a0, a1);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException
    {
        record(a0, a1);
        ps.setAsciiStream(a0, a1, a2);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setAsciiStream(a0, a1, a2);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException
    {
        record(a0, a1);
        ps.setAsciiStream(a0, a1);
    }

    public void setBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException
    {
        record(a0, a1);
        ps.setBigDecimal(a0, a1);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException
    {
        record(a0, a1);
        ps.setBinaryStream(a0, a1, a2);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setBinaryStream(a0, a1, a2);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException
    {
        record(a0, a1);
        ps.setBinaryStream(a0, a1);
    }

    public void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setBlob(a0, a1, a2);
    }

    public void setBlob(int a0, java.io.InputStream a1) throws SQLException
    {
        record(a0, a1);
        ps.setBlob(a0, a1);
    }

    public void setBlob(int a0, java.sql.Blob a1) throws SQLException
    {
        record(a0, a1);
        ps.setBlob(a0, a1);
    }

    public void setBoolean(int a0, boolean a1) throws SQLException
    {
        record(a0, a1);
        ps.setBoolean(a0, a1);
    }

    public void setByte(int a0, byte a1) throws SQLException
    {
        record(a0, a1);
        ps.setByte(a0, a1);
    }

    public void setBytes(int a0, byte[] a1) throws SQLException
    {
        record(a0, a1);
        ps.setBytes(a0, a1);
    }

    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException
    {
        record(a0, a1);
        ps.setCharacterStream(a0, a1, a2);
    }

    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setCharacterStream(a0, a1, a2);
    }

    public void setCharacterStream(int a0, java.io.Reader a1) throws SQLException
    {
        record(a0, a1);
        ps.setCharacterStream(a0, a1);
    }

    public void setClob(int a0, java.io.Reader a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setClob(a0, a1, a2);
    }

    public void setClob(int a0, java.io.Reader a1) throws SQLException
    {
        record(a0, a1);
        ps.setClob(a0, a1);
    }

    public void setClob(int a0, java.sql.Clob a1) throws SQLException
    {
        record(a0, a1);
        ps.setClob(a0, a1);
    }

    /**
     * Settings that take no parameter index, such as this one and the fetch, size and timeout
     * setters, are passed on without being recorded.
     */
    public void setCursorName(String a0) throws SQLException
    {
        ps.setCursorName(a0);
    }

    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException
    {
        record(a0, a1);
        ps.setDate(a0, a1, a2);
    }

    public void setDate(int a0, java.sql.Date a1) throws SQLException
    {
        record(a0, a1);
        ps.setDate(a0, a1);
    }

    public void setDouble(int a0, double a1) throws SQLException
    {
        record(a0, a1);
        ps.setDouble(a0, a1);
    }

    public void setEscapeProcessing(boolean a0) throws SQLException
    {
        ps.setEscapeProcessing(a0);
    }

    public void setFetchDirection(int a0) throws SQLException
    {
        ps.setFetchDirection(a0);
    }

    public void setFetchSize(int a0) throws SQLException
    {
        ps.setFetchSize(a0);
    }

    public void setFloat(int a0, float a1) throws SQLException
    {
        record(a0, a1);
        ps.setFloat(a0, a1);
    }

    public void setInt(int a0, int a1) throws SQLException
    {
        record(a0, a1);
        ps.setInt(a0, a1);
    }

    public void setLargeMaxRows(long a0) throws SQLException
    {
        ps.setLargeMaxRows(a0);
    }

    public void setLong(int a0, long a1) throws SQLException
    {
        record(a0, a1);
        ps.setLong(a0, a1);
    }

    public void setMaxFieldSize(int a0) throws SQLException
    {
        ps.setMaxFieldSize(a0);
    }

    public void setMaxRows(int a0) throws SQLException
    {
        ps.setMaxRows(a0);
    }

    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setNCharacterStream(a0, a1, a2);
    }

    public void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException
    {
        record(a0, a1);
        ps.setNCharacterStream(a0, a1);
    }

    public void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException
    {
        record(a0, a1);
        ps.setNClob(a0, a1, a2);
    }

    public void setNClob(int a0, java.io.Reader a1) throws SQLException
    {
        record(a0, a1);
        ps.setNClob(a0, a1);
    }

    public void setNClob(int a0, java.sql.NClob a1) throws SQLException
    {
        record(a0, a1);
        ps.setNClob(a0, a1);
    }

    public void setNString(int a0, String a1) throws SQLException
    {
        record(a0, a1);
        ps.setNString(a0, a1);
    }

    /**
     * Both setNull forms record null, as a null value does through the other setters.
     */
    public void setNull(int a0, int a1, String a2) throws SQLException
    {
        record(a0, null);
        ps.setNull(a0, a1, a2);
    }

    public void setNull(int a0, int a1) throws SQLException
    {
        record(a0, null);
        ps.setNull(a0, a1);
    }

    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException
    {
        record(a0, a1);
        ps.setObject(a0, a1, a2, a3);
    }

    public void setObject(int a0, Object a1, int a2) throws SQLException
    {
        record(a0, a1);
        ps.setObject(a0, a1, a2);
    }

    public void setObject(int a0, Object a1, java.sql.SQLType a2, int a3) throws SQLException
    {
        record(a0, a1);
        ps.setObject(a0, a1, a2, a3);
    }

    public void setObject(int a0, Object a1, java.sql.SQLType a2) throws SQLException
    {
        record(a0, a1);
        ps.setObject(a0, a1, a2);
    }

    public void setObject(int a0, Object a1) throws SQLException
    {
        record(a0, a1);
        ps.setObject(a0, a1);
    }

    public void setPoolable(boolean a0) throws SQLException
    {
        ps.setPoolable(a0);
    }

    public void setQueryTimeout(int a0) throws SQLException
    {
        ps.setQueryTimeout(a0);
    }

    public void setRef(int a0, java.sql.Ref a1) throws SQLException
    {
        record(a0, a1);
        ps.setRef(a0, a1);
    }

    public void setRowId(int a0, java.sql.RowId a1) throws SQLException
    {
        record(a0, a1);
        ps.setRowId(a0, a1);
    }

    public void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException
    {
        record(a0, a1);
        ps.setSQLXML(a0, a1);
    }

    public void setShort(int a0, short a1) throws SQLException
    {
        record(a0, a1);
        ps.setShort(a0, a1);
    }

    public void setString(int a0, String a1) throws SQLException
    {
        record(a0, a1);
        ps.setString(a0, a1);
    }

    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException
    {
        record(a0, a1);
        ps.setTime(a0, a1, a2);
    }

    public void setTime(int a0, java.sql.Time a1) throws SQLException
    {
        record(a0, a1);
        ps.setTime(a0, a1);
    }

    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException
    {
        record(a0, a1);
        ps.setTimestamp(a0, a1, a2);
    }

    public void setTimestamp(int a0, java.sql.Timestamp a1) throws SQLException
    {
        record(a0, a1);
        ps.setTimestamp(a0, a1);
    }

    public void setURL(int a0, java.net.URL a1) throws SQLException
    {
        record(a0, a1);
        ps.setURL(a0, a1);
    }

    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException
    {
        record(a0, a1);
        ps.setUnicodeStream(a0, a1, a2);
    }

    /**
     * Unwraps from the driver's statement, so a request for PreparedStatementWrapper is answered
     * by the driver and not by this object.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return ps.unwrap(iface);
    }
}
