/*
 * Receives replicated data through generic callbacks. startConsuming and finishConsuming bracket a
 * whole run, startTable and finishTable bracket a table given by its TableDefinition, and
 * consumeRow delivers each row as an array of ColumnData values.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.core.database.DatabaseDefinition;

public interface BaseReplicationConsumer {

    public void startConsuming() throws Exception;
    public void finishConsuming() throws Exception;

    public void startTable(DatabaseDefinition.TableDefinition tableDef) throws Exception;
    public void finishTable() throws Exception;

    public void consumeRow(ColumnData[] row) throws Exception;

}
