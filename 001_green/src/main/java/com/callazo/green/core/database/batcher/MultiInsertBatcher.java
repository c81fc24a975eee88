/*
 * Abstract base for batchers whose addToSQL collects SQL text in currentInsertBuffer; end sends
 * that text as one update.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;

import java.sql.SQLException;

public abstract class MultiInsertBatcher extends Batcher
{
    protected StringBuffer currentInsertBuffer;

    public MultiInsertBatcher(JdbcBridge bridge, DatabaseDefinition.TableDefinition td)
    {
        super(bridge, td);
    }

    public void begin()
    {
        super.begin();
        currentInsertBuffer = new StringBuffer();
    }

    public void end() throws SQLException
    {
        super.end();
        // An empty batch sends nothing.
        if(numRowsInBatch > 0)
            bridge.executeUpdate(currentInsertBuffer.toString());
    }

    protected boolean maxBatchSizeReached()
    {
        // The test is strictly greater, so with a maximum of 100 addRow flushes on the 101st row.
        return numRowsInBatch > maxBatchSize;
    }
}
