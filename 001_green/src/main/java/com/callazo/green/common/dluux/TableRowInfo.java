/*
 * Holds one table row as an ordered list of column name/value pairs. Adding never replaces an
 * entry, so duplicate names are allowed and lookups return the first one added.
 */
package com.callazo.green.common.dluux;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TableRowInfo {

    private class ColumnInfo {
        String name;
        String value;
    }

    private List columnInfo = new Vector();

    public void addColumnValue(String name, String value) {
        ColumnInfo info = new ColumnInfo();
        info.name = name;
        info.value = value;
        columnInfo.add(info);
    }

    public String getColumnValue(String name) {
        ColumnInfo info = getColumnInfo(name);
        if (info == null) {
            return null;
        }
        return info.value;
    }

    /**
     * Scans in insertion order and stops at the first name match; returns null when no column
     * matches.
     */
    private ColumnInfo getColumnInfo(String name) {
        ColumnInfo soughtInfo = null;
        for (Iterator iterator = columnInfo.iterator();
             iterator.hasNext() && soughtInfo == null; ) {
            soughtInfo = (ColumnInfo) iterator.next();
            if (!soughtInfo.name.equals(name)) {
                soughtInfo = null;
            }
        }
        return soughtInfo;
    }

    /**
     * True once at least one column value has been added.
     */
    public boolean hasColumns() {
        return !columnInfo.isEmpty();
    }

}
