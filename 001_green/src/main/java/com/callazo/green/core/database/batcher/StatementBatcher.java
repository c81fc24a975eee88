/*
 * Builds a complete literal insert for each row and queues it on one JDBC Statement with addBatch.
 * The queue runs at end, or when the batch exceeds the maximum size. The insert prefix comes from
 * the parent's begin.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.SQLException;
import java.sql.Statement;

public class StatementBatcher extends StatementNoBatcher
{
    Statement currentStatement;

    public StatementBatcher(JdbcBridge jdbcBridge, DatabaseDefinition.TableDefinition td)
    {
        super(jdbcBridge, td);
    }

    public void begin()
    {
        // Sets basicInsertString, which addToSQL copies for every row.
        super.begin();

        //create the statement
        try
        {
            // begin declares no checked exceptions, so a failure here is rethrown as
            // CJRuntimeException.
            currentStatement = bridge.createStatement();
        }
        catch (SQLException e)
        {throw new CJRuntimeException(e.getMessage(), e);}
    }

    protected int addToSQL(ColumnData[] data)throws SQLException
    {
        StringBuffer buff = new StringBuffer(basicInsertString);
        try
        {
            //Adds the row's insert statement to the batch
            int bytesWritten = appendColumnData(buff, data);
            currentStatement.addBatch(buff.toString());
            return bytesWritten;
        }
        catch(SQLException e)
        {
            // Closes the statement before rethrowing a failed addBatch.
            bridge.closeStatement(currentStatement);
            throw e;
        }
    }

    public void end() throws SQLException
    {
        try
        {
            // A batch with no rows executes nothing, and the statement is closed in finally even
            // if executeBatch throws.
            super.end();
            if(numRowsInBatch > 0)
                currentStatement.executeBatch();
        }
        finally{bridge.closeStatement(currentStatement);}

    }

    protected boolean maxBatchSizeReached()
    {
        return numRowsInBatch > maxBatchSize;
    }
}
