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
        StringBuffer buff = new StringBuffer(sql.length()+10); //Plus 10 to give some room.
        buff = buff.append(sql.substring(0,7));
        buff.append("TOP ");
        buff.append(maxCount);
        buff.append(sql.substring(6));
        if(trace.detail)trace.info("After including limit, select stmt is :"+buff.toString());
        return buff.toString();
    }
    
    public String convertTypeToDBSpecific(int type, int size)
    {
        switch(type)
        {
        case 0:
            return "NUMERIC(20,0)";//Long values need 64 bits.
        case 1:
            return "INTEGER";
        case 2:
            return "SMALLINT";
        case 3:
            if(size == -1) size = getMaxStringLength();
            return "VARCHAR(" + size + ")";
        case 4:
            return "TEXT";
        case 5:
            return "DATETIME";
        case 6:
             return "IMAGE";
        case 7:
            return "VARCHAR(1)";
        default:
            throw new CJRuntimeException("Unknown type " + type);
        }
    }

    public boolean verifyType(int type, int size, String dbType, int dbSize)
    {
        switch(type)
        {
        case 0:
            return (dbType.equals("numeric")); //Long values need 64 bits.
        case 1:
            return (dbType.equals("int"));
        case 2:
            return (dbType.equals("smallint"));
        case 3:
            if(size == -1) size = getMaxStringLength();
            return (dbType.equals("varchar") && size == dbSize);
        case 4:
            return (dbType.equals("text"));
        case 5:
            return (dbType.equals("datetime"));
        case 6:
             return (dbType.equals("image"));
        case 7:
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
            stmt= executeQuery("Select rowcnt from sysindexes where object_name(id) = '" +
                tableDefinition.getName() + "' and rowcnt > 0");
            if(stmt.getResultSet().next())
                return stmt.getResultSet().getLong(1);
        }
        catch(SQLException e)
        {
            if(trace.on)trace.error("Problem counting rows in table, falling back to the slow, generic way.  Error: ", e);
        }
        finally{closeStatement(stmt);}
        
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
