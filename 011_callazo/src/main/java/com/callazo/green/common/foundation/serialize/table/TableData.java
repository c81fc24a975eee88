package com.callazo.green.common.foundation.serialize.table;

import java.util.List;

/**
 * Interface definition for the TableSerializer
 * Implementation of this interface defines what the Object's data structure looks like...
 * and also provides accessors to the Object's data so the TableSerializer can iterate through it...
 *
 */
public interface TableData {
    /**
     * When true, the first line written and the first line read is the header row rather than
     * data.
     */
    boolean serializeHeaders();
    String getHeaderValue(int column);
    int getNumberOfRows();
    int getNumberOfColumns();
    String getStringValueAt(int row, int column);
    void setColumnsAs(List<String> columnNames);
    /**
     * Returns false to mark the row as rejected; the serializer then records it among the failed
     * rows.
     */
    boolean setRowValues(List<String> strings);
    boolean setRowValues(List<String> strings, int rowIndex);
    void update();
}
