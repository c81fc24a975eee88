/*
 * Adapts the generic JDBC bridge to SQL Server. It reports the type name "SQLServer" and caps
 * selects with TOP. It maps BaseDB type codes to SQL Server column types and checks existing
 * columns against that same mapping. Row counts are read from sysindexes first, with the inherited
 * count as the fallback. The trend data table gets a batcher that runs one insert per row, while
 * other tables get the inherited choice.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.batcher.StatementNoBatcher;

import java.sql.SQLException;
import java.sql.Statement;

class SQLServer_jTDSBridge extends JdbcBridge
{
    private static final CJTrace trace = new CJTrace(SQLServer_jTDSBridge.class);

    @Override
    String getType()
    {
        return "SQLServer";
    }


    @Override
    public String setLimitOnSelect(String sql, int maxCount)
    {
        // The extra 10 is only the starting capacity; the buffer grows if "TOP " and the count
        // need more room.
        StringBuffer buff = new StringBuffer(sql.length()+10); //Plus 10 to give some room.
        // Assumes sql starts with a six-letter keyword and a space. "select a from t" with
        // maxCount 5 becomes "select " + "TOP 5" + " a from t", giving "select TOP 5 a from t".
        // Input shorter than 7 characters throws StringIndexOutOfBoundsException.
        buff = buff.append(sql.substring(0,7));
        buff.append("TOP ");
        buff.append(maxCount);
        buff.append(sql.substring(6));
        if(trace.detail)trace.info("After including limit, select stmt is :"+buff.toString());
        return buff.toString();
    }
    
    /**
     * Gives the column type used when a column is created; verifyType must accept whatever this
     * returns, so change the two together.
     */
    public String convertTypeToDBSpecific(int type, int size)
    {
        switch(type)
        {
        case BaseDB.LONG:
            return "NUMERIC(20,0)";//Long values need 64 bits.
        case BaseDB.INTEGER:
            return "INTEGER";
        case BaseDB.SHORT:
            return "SMALLINT";
        case BaseDB.STRING:
            // A size of -1 means no explicit length, so the bridge's maximum string length is
            // used; verifyType applies the same default.
            if(size == -1) size = getMaxStringLength();
            return "VARCHAR(" + size + ")";
        case BaseDB.LONGSTRING:
            return "TEXT";
        case BaseDB.TIMESTAMP:
            return "DATETIME";
        case BaseDB.BLOB:
             return "IMAGE";
        case BaseDB.BOOLEAN:
            // Booleans are stored as a one-character string, which verifyType checks by requiring
            // a size of exactly 1.
            return "VARCHAR(1)";
        default:
            throw new CJRuntimeException("Unknown type " + type);
        }
    }

    /**
     * Checks a column's type name and size, as the database reports them, against the expected
     * BaseDB type. Names are compared in lower case, and INTEGER is expected back as "int". Only
     * string and boolean columns compare sizes; numeric precision is not checked.
     */
    public boolean verifyType(int type, int size, String dbType, int dbSize)
    {
        switch(type)
        {
        case BaseDB.LONG:
            return (dbType.equals("numeric")); //Long values need 64 bits.
        case BaseDB.INTEGER:
            return (dbType.equals("int"));
        case BaseDB.SHORT:
            return (dbType.equals("smallint"));
        case BaseDB.STRING:
            if(size == -1) size = getMaxStringLength();
            return (dbType.equals("varchar") && size == dbSize);
        case BaseDB.LONGSTRING:
            return (dbType.equals("text"));
        case BaseDB.TIMESTAMP:
            return (dbType.equals("datetime"));
        case BaseDB.BLOB:
             return (dbType.equals("image"));
        case BaseDB.BOOLEAN:
            return (dbType.equals("varchar") && dbSize == 1);
        default:
            throw new CJRuntimeException("Unknown type " + type);
        }
    }

    public long countRowsInTable(DatabaseDefinition.TableDefinition tableDefinition) throws SQLException
    {
        Statement stmt = null;
        try
        {
            // Reads the stored row count from sysindexes and uses the first matching row. Rows
            // with a rowcnt of 0 are filtered out, so a table that only has zero counts returns no
            // row and falls through to the generic count.
            stmt= executeQuery("Select rowcnt from sysindexes where object_name(id) = '" +
                tableDefinition.getName() + "' and rowcnt > 0");
            if(stmt.getResultSet().next())
                return stmt.getResultSet().getLong(1);
        }
        catch(SQLException e)
        {
            // The error is logged and swallowed so that the generic count below still runs.
            if(trace.on)trace.error("Problem counting rows in table, falling back to the slow, generic way.  Error: ", e);
        }
        finally{closeStatement(stmt);}
        
        // The finally block has already closed the statement before this call, including after an
        // early return from the try.
        return super.countRowsInTable(tableDefinition);//If no row or an exception, try the slow, generic way.
    }

    @Override
    protected Batcher createBatcher(DatabaseDefinition.TableDefinition td)
    {
    	if(td.getName().equals(TrendDB.trendDataTableDefinition.getName()))
    		return new StatementNoBatcher(this, td); //Trend data is inserted one statement per row
    	else
        	return super.createBatcher(td);
    }
}
