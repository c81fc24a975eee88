/*
 * Binds each row to one shared prepared statement and queues it with addBatch. The queue runs at
 * end, or whenever the batch exceeds the maximum size. It reuses the parameterized insert text
 * that the parent's begin builds.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementBatcher extends PreparedStatementNoBatcher
{
    PreparedStatement preparedStatement;

    public PreparedStatementBatcher(JdbcBridge jdbcBridge, DatabaseDefinition.TableDefinition td)
    {
        super(jdbcBridge, td);
    }

    public void begin()
    {
        // This must run first because it builds preparedStatementString.
        super.begin();

        //get the prepared statement
        try
        {
            // begin declares no checked exceptions, so a failure to get the statement is rethrown
            // as CJRuntimeException.
            preparedStatement = bridge.getPreparedStatement(preparedStatementString);
        }
        catch (SQLException e)
        {throw new CJRuntimeException(e.getMessage(), e);}
    }


    protected int addToSQL(ColumnData[] data)throws SQLException
    {
        try
        {
            //Binds the row's values and adds it to the batch
            int bytesForColumn = 0;
            for(int i = 0; i < data.length; i++)
            {
                ColumnData columnData = data[i];
                // JDBC parameter indexes start at 1, so data[i] binds to position i+1.
                bytesForColumn += columnData.write(bridge, preparedStatement, i+1);
            }
            preparedStatement.addBatch();
            return bytesForColumn;
        }
        catch(SQLException e)
        {
            // Hands the statement back to the bridge before rethrowing the bind failure.
            bridge.finishPreparedStatement(preparedStatement);
            throw e;
        }
    }

    public void end() throws SQLException
    {
        try
        {
            // The parent's end is Batcher.end, which only clears inProgress. The statement is
            // finished in finally even when that call or executeBatch throws.
            super.end();
            if(numRowsInBatch > 0)
                preparedStatement.executeBatch();
        }
        finally{bridge.finishPreparedStatement(preparedStatement);}

    }

    protected boolean maxBatchSizeReached()
    {
        // Overrides the parent's constant false so that addRow can flush full batches.
        return numRowsInBatch > maxBatchSize;
    }
}
