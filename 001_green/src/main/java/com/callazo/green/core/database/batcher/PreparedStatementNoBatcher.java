/*
 * Inserts each row immediately through its own prepared statement, with one placeholder per
 * column. begin builds the statement text once, and addToSQL reuses it for every row.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class PreparedStatementNoBatcher extends Batcher
{
    protected String preparedStatementString;

    public PreparedStatementNoBatcher(JdbcBridge jdbcBridge, DatabaseDefinition.TableDefinition td)
    {
        super(jdbcBridge, td);
    }

    public void begin()
    {
        super.begin();
        //Prepare the statement string...
        //One placeholder per column...
        StringBuffer buff = new StringBuffer(getBasicInsertString());
        List columns = currentTable.getColumns();
        for(int i = 0; i < columns.size(); i++)
            buff.append("?, ");

        // Drops the trailing ", ": two columns give "?, ?, " and then "?, ?", so the text ends
        // "Values (?, ?)". With no columns the start index is negative and delete throws.
        buff.delete(buff.length() -2, buff.length());
        buff.append(")");

        preparedStatementString = buff.toString();
    }

    protected int addToSQL(ColumnData[] data)throws SQLException
    {
        // A statement is fetched from the bridge for each row and finished in finally, even if
        // binding or the update fails.
        PreparedStatement preparedStatement = bridge.getPreparedStatement(preparedStatementString);
        int bytesForColumn = 0;
        try
        {
            //Binds the row's values and executes the insert
            for(int i = 0; i < data.length; i++)
            {
                ColumnData columnData = data[i];
                bytesForColumn += columnData.write(bridge, preparedStatement, i+1);
            }
            bridge.executeUpdate(preparedStatement);
        }
        finally{bridge.finishPreparedStatement(preparedStatement);}

        return bytesForColumn;
    }

    protected boolean maxBatchSizeReached()
    {
        // Only addRow's one-megabyte commit ever ends and restarts this batcher.
        return false;//Not a batch
    }
}
