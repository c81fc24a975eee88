/*
 * Holds an in-memory schema description: a named database owns an ordered list of tables, and each
 * table owns ordered columns plus extra statement strings. Table and column constructors and
 * adders are package-private, so only code in this package can build a definition. Public code
 * reads the definition through getters and name lookups. Lookups scan the lists linearly and
 * return the first exact match or null.
 */
package com.callazo.green.core.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseDefinition {
    private String name;
    /**
     * Raw list that holds only TableDefinition objects, since getTable casts every element.
     * getTables returns this same list, so a caller's changes alter the definition.
     */
    private List tables;

    public DatabaseDefinition(String name) {
        this.name = name;
        tables = new ArrayList();
    }

    public void addTable(TableDefinition table) {
        tables.add(table);
    }

    public String getName() {
        return name;
    }

    public List getTables() {
        return tables;
    }

    /**
     * Compares names with equals, so matching is case-sensitive. With duplicate names, the table
     * added first wins. Returns null when no table matches.
     */
    public TableDefinition getTable(String name) {
        for (Object table : tables) {
            TableDefinition tableDefinition = (TableDefinition) table;
            if (tableDefinition.getName().equals(name)) {
                return tableDefinition;
            }
        }
        return null;
    }

    public static class TableDefinition {
        private String name;
        /**
         * Statement strings kept in insertion order; nothing in this class interprets them.
         */
        private List extraStmts;
        private List columns;

        TableDefinition(String name) {
            this.name = name;
            extraStmts = new ArrayList();
            columns = new ArrayList();
        }

        void addExtraStmt(String stmt) {
            extraStmts.add(stmt);
        }

        void addColumn(ColumnDefinition column) {
            columns.add(column);
        }

        public String getName() {
            return name;
        }

        public List getColumns() {
            return columns;
        }

        public List getExtraStmts() {
            return extraStmts;
        }

        /**
         * Uses the same rule as getTable: exact, case-sensitive match, first added wins, null when
         * absent.
         */
        public ColumnDefinition getColumn(String name) {
            for (Object column : columns) {
                ColumnDefinition columnDefinition = (ColumnDefinition) column;
                if (columnDefinition.getName().equals(name)) {
                    return columnDefinition;
                }
            }
            return null;
        }

        /**
         * Builds a new list on each call and keeps column order. For example, columns id
         * (primary), name and seq (primary) give [id, seq]. The result is empty when no column is
         * primary.
         */
        public List getPrimaryKeyCols() {
            List primaryKeyCols = new ArrayList();
            for (Object column : columns) {
                ColumnDefinition columnDefinition = (ColumnDefinition) column;
                if (columnDefinition.isPrimary()) {
                    primaryKeyCols.add(columnDefinition);
                }
            }
            return primaryKeyCols;
        }
    }

    /**
     * Fields are set only in the constructor, so a column never changes after it is built. The
     * type and typeSize ints are stored as given, without checks.
     */
    public static class ColumnDefinition {
        private String name;
        private boolean isPrimary;
        private int type;
        private int typeSize;
        private boolean isNull;

        ColumnDefinition(String name, boolean isPrimary, int type, int typeSize, boolean isNull) {
            this.name = name;
            this.isPrimary = isPrimary;
            this.type = type;
            this.typeSize = typeSize;
            this.isNull = isNull;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public int getTypeSize() {
            return typeSize;
        }

        public boolean isNull() {
            return isNull;
        }

        public boolean isPrimary() {
            return isPrimary;
        }
    }
}
