/*
 * Base for the ways of inserting rows into one table. Callers call begin, then addRow for each
 * row, then end. Subclasses supply addToSQL, which writes or queues one row, and
 * maxBatchSizeReached, and override begin and end to acquire and flush their statement. inProgress
 * enforces that call order. addRow ends and restarts the batch when the subclass reports it full,
 * and commits through the bridge after more than one million bytes since the last commit.
 */
package com.callazo.green.core.database.batcher;

import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public abstract class Batcher
{
    /**
     * Set by begin and cleared by end; calling begin twice, or addRow or end outside a begin/end
     * pair, throws IllegalStateException.
     */
    protected boolean inProgress;
    protected int numRowsInBatch;
    protected final int maxBatchSize;
    /**
     * Running byte count since the last commit; begin resets numRowsInBatch but not this, so the
     * count spans batches.
     */
    protected int bytesWritten;

    protected DatabaseDefinition.TableDefinition currentTable;
    protected JdbcBridge bridge;

    protected Batcher(JdbcBridge jdbcBridge, DatabaseDefinition.TableDefinition td)
    {
        bridge = jdbcBridge;
        currentTable = td;
        maxBatchSize = bridge.getMaxBatchSize();
    }

    public void begin()
    {
        if(inProgress) throw new IllegalStateException("Error inserting into " + currentTable.getName() + " table");
        inProgress = true;
        numRowsInBatch = 0;
    }


    public void addRow(ColumnData[] data) throws SQLException
    {
        if(!inProgress) throw new IllegalStateException("Error inserting into " + currentTable.getName() + " table");
        bytesWritten += addToSQL(data);
        numRowsInBatch++;
        
        // The batch is ended and a new one begun at once, so the caller's begin/end pairing stays
        // intact.
        if(maxBatchSizeReached())
        {
            end();
            begin();
        }

        if(bytesWritten > 1000000)//Commit the table after every one MB written
        {
            // end runs before commit so that queued rows are executed before the commit. If both
            // limits trip on the same row, this end sees 0 rows, and the batching subclasses then
            // execute nothing.
            end();
            bridge.commit();
            bytesWritten = 0;
            begin();
        }
    }

    public void end() throws SQLException
    {
        if(!inProgress) throw new IllegalStateException("Error inserting into " + currentTable.getName() + " table");
        inProgress = false;
    }


    /**
     * Leaves the values paren open for the caller; table T with columns a,b gives "Insert Into T
     * (a,b) Values (".
     */
    public String getBasicInsertString()
    {
        List columns = currentTable.getColumns();
        StringBuffer buff = new StringBuffer();
        buff.append("Insert Into ").append(currentTable.getName()).append(" (");
        for(Iterator it = columns.iterator(); it.hasNext();)
        {
            DatabaseDefinition.ColumnDefinition cd = (DatabaseDefinition.ColumnDefinition) it.next();
            buff.append(cd.getName());
            if (it.hasNext()) buff.append(",");
        }
        buff.append(") Values (");
        return buff.toString();
    }

    
    /**
     * Appends one row's values in column order, wraps ColumnData.String values in single quotes
     * and closes the paren. The count returned sums only what each value's write reports,
     * excluding quotes and commas.
     */
    public int appendColumnData(StringBuffer buff, ColumnData[] data)
    {
        int bytesWritten = 0;
        for(int i = 0; i < data.length; i++)
        {
            ColumnData columnData = data[i];
            boolean isString = false;
            if (columnData instanceof ColumnData.String)
            {
                isString = true;
                buff.append("'");
            }
            bytesWritten += columnData.write(buff);
            if (isString) buff.append("'");
            if (i < data.length - 1) buff.append(",");
        }
        buff.append(")");
        return bytesWritten;
    }

    protected abstract int addToSQL(ColumnData[] data) throws SQLException;

    protected abstract boolean maxBatchSizeReached();
}
