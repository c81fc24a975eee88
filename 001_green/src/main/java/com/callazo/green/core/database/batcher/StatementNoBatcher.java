/*
 * Inserts rows one at a time: it builds a literal insert for each row and executes it at once
 * through the bridge. The SQL Server bridge picks it for the trend data table.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.SQLException;

public class StatementNoBatcher extends Batcher
{
    protected String basicInsertString;

    public StatementNoBatcher(JdbcBridge jdbcBridge, DatabaseDefinition.TableDefinition td)
    {
        super(jdbcBridge, td);
    }

    public void begin()
    {
        super.begin();
        //Set up the insert statement...
        basicInsertString = getBasicInsertString();
    }

    protected int addToSQL(ColumnData[] data)throws SQLException
    {
        // Copies the cached prefix so each row starts again from "Insert Into ... Values (".
        StringBuffer buff = new StringBuffer(basicInsertString);
        //Executes one insert statement per row
        int bytesWritten = appendColumnData(buff, data);
        bridge.executeUpdate(buff.toString());

        return bytesWritten;
    }

    protected boolean maxBatchSizeReached()
    {
        // Only addRow's one-megabyte commit ends and restarts this batcher.
        return false;//Not a batch
    }
}
