package com.callazo.green.common.foundation.serialize.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TableSerializerTest {
    /**
     * Every row handed over is appended in arrival order; the rowIndex overload ignores its index.
     * serializeHeaders returns false, so the first line must be read as data.
     */
    private static class Rows implements TableData {
        final List<List<String>> rows = new ArrayList<List<String>>();
        public boolean serializeHeaders() { return false; }
        public String getHeaderValue(int column) { return null; }
        public int getNumberOfRows() { return rows.size(); }
        public int getNumberOfColumns() { return 0; }
        public String getStringValueAt(int row, int column) { return null; }
        public void setColumnsAs(List<String> columnNames) { }
        public boolean setRowValues(List<String> strings) { return rows.add(strings); }
        public boolean setRowValues(List<String> strings, int rowIndex) { return rows.add(strings); }
        public void update() { }
    }

    @Test
    public void readingTextWithoutHeadersKeepsTheFirstRow() throws Exception {
        Rows table = new Rows();
        // No trailing newline; the last row must still be read.
        new TableSerializer().read("a,1\nb,2", table);
        assertEquals(Arrays.asList(Arrays.asList("a", "1"), Arrays.asList("b", "2")), table.rows);
    }
}
