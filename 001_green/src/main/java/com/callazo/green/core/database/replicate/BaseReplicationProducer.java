/*
 * Copies a set of tables to a consumer as a template. replicateTo first sizes the progress
 * feedback from countMigrationSteps, then opens the consumer, hands each table from
 * getReplicationTables to the subclass's replicateTable, and closes the consumer. Subclasses call
 * stepComplete as they work; it advances the progress and stops the run when the feedback reports
 * cancellation.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.database.DatabaseDefinition;

import java.util.Iterator;
import java.util.List;

public abstract class BaseReplicationProducer {

    private LongOperationInteractionInterface feedback;

    public void replicateTo(BaseReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
        // Kept in a field so that stepComplete, called from subclass code during replicateTable,
        // reports to this run's feedback; a null feedback turns off both progress and cancellation
        // checks.
        this.feedback = feedback;

        if (feedback != null) {
            try {
                for (Object table : getReplicationTables()) {
                    DatabaseDefinition.TableDefinition tableDef = (DatabaseDefinition.TableDefinition) table;
                    feedback.addSteps(countMigrationSteps(tableDef));
                }
            } catch (Exception e) {
                CJProduct.logFault("Error counting migration steps", e);
                feedback.addSteps(100);
            }
        }

        consumer.startConsuming();
        try {
            for (Object aReplicationTable : getReplicationTables()) {
                DatabaseDefinition.TableDefinition tableDef = (DatabaseDefinition.TableDefinition) aReplicationTable;
                replicateTable(tableDef, consumer);
            }
        } finally {
            consumer.finishConsuming();
            if (feedback != null) {
                feedback.endingOperation();
            }
        }
    }

    protected abstract List getReplicationTables();

    protected abstract int countMigrationSteps(DatabaseDefinition.TableDefinition tableDef) throws Exception;

    protected abstract void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception;

    /**
     * Builds one empty ColumnData per column, in column order, for a subclass to fill row by row;
     * a type code that createForType does not know leaves null in that slot.
     */
    protected static final ColumnData[] createColumnData(DatabaseDefinition.TableDefinition td) {
        List columnsList = td.getColumns();
        ColumnData[] data = new ColumnData[columnsList.size()];
        int idx = 0;
        for (Object column : columnsList) {
            DatabaseDefinition.ColumnDefinition columnDefinition = (DatabaseDefinition.ColumnDefinition) column;
            data[idx++] = ColumnData.createForType(columnDefinition.getType());
        }
        return data;
    }

    protected final void stepComplete() throws InterruptedException {
        if (feedback != null) {
            // Cancellation is checked before the step is counted, so a cancel surfaces as
            // InterruptedException out of replicateTable and then out of replicateTo.
            if(feedback.hasCancelled())
                throw new InterruptedException();
            feedback.stepComplete();
        }
    }


}
