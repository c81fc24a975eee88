// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.addin;

import com.f1j.ss.Sheet;

/** An argument of an add-in: a number, text, logical, error or a cell/range reference. */
public class Value {
    /** An error value, such as the one a function returns with setReturnValue(short). */
    public static final class Error {
        public final short code;
        public Error(short code) { this.code = code; }
        public String toString() { return "#ERR" + code; }
    }

    private final Object value;
    private final Sheet sheet;
    private final int row1, col1, row2, col2;

    public Value(Object value) {
        this.value = value;
        this.sheet = null;
        row1 = col1 = row2 = col2 = -1;
    }

    public Value(Sheet sheet, int row1, int col1, int row2, int col2) {
        this.value = null;
        this.sheet = sheet;
        this.row1 = row1; this.col1 = col1; this.row2 = row2; this.col2 = col2;
    }

    private Object resolved() {
        return (sheet != null) ? sheet.getValue(row1, col1) : value;
    }

    /** The plain value (Double, String, Boolean, Error or null) of a value that is no reference. */
    public Object getValue() { return value; }

    public boolean isRange() { return sheet != null; }
    public boolean isCell() { return sheet != null && row1 == row2 && col1 == col2; }
    public Sheet getSheet() { return sheet; }
    public int getRow1() { return row1; }
    public int getCol1() { return col1; }
    public int getRow2() { return row2; }
    public int getCol2() { return col2; }
    public int getRowCount() { return row2 - row1 + 1; }
    public int getColCount() { return col2 - col1 + 1; }

    public boolean isNumber() { return resolved() instanceof Double; }
    public boolean isLogical() { return resolved() instanceof Boolean; }
    public boolean isTrue() {
        Object v = resolved();
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        if (v instanceof Double) return ((Double) v).doubleValue() != 0;
        return false;
    }

    /** True when the value is, or converts to, text. */
    public boolean checkText() {
        Object v = resolved();
        return v instanceof String || v instanceof Double || v instanceof Boolean;
    }

    public String getText() {
        return Sheet.toText(resolved());
    }

    /** True when the value is, or converts to, a number. */
    public boolean checkNumber() {
        Object v = resolved();
        if (v instanceof Double || v instanceof Boolean) return true;
        if (v instanceof String) {
            try { Double.parseDouble(((String) v).trim()); return true; } catch (NumberFormatException e) { return false; }
        }
        return false;
    }

    public double getNumber() {
        Object v = resolved();
        if (v instanceof Double) return ((Double) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        if (v instanceof String) {
            try { return Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }
}
