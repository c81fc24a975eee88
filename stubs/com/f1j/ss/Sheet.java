// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

import com.f1j.util.F1Exception;

import java.util.TreeMap;

/** One worksheet: cells holding numbers, text, logicals or formulas (entries starting with "="). */
public class Sheet {
    final Book book;
    String name;
    final TreeMap<Long, Object> values = new TreeMap<Long, Object>();
    final TreeMap<Long, String> formulas = new TreeMap<Long, String>();
    GRObject firstObject;

    Sheet(Book book, String name) {
        this.book = book;
        this.name = name;
    }

    static long key(int row, int col) { return ((long) row << 20) | col; }
    static int rowOf(long key) { return (int) (key >> 20); }
    static int colOf(long key) { return (int) (key & 0xFFFFF); }

    public Book getBook() { return book; }
    public String getName() { return name; }
    public int getSheetNumber() { return book.sheets.indexOf(this); }

    /** The value of a cell: Double, String, Boolean, Value.Error or null when empty. */
    public Object getValue(int row, int col) { return values.get(key(row, col)); }

    public static String toText(Object v) {
        if (v == null) return "";
        if (v instanceof Double) {
            double d = ((Double) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
            return Double.toString(d);
        }
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
        return v.toString();
    }

    public String getText(int row, int col) throws F1Exception { return toText(getValue(row, col)); }

    /**
     * No number format is applied here, unlike the library, which returns the text as the cell's
     * format shows it.
     */
    public String getFormattedText(int row, int col) throws F1Exception { return getText(row, col); }

    public double getNumber(int row, int col) throws F1Exception {
        Object v = getValue(row, col);
        if (v instanceof Double) return ((Double) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        if (v == null) return 0;
        try { return Double.parseDouble(v.toString().trim()); }
        catch (NumberFormatException e) { throw new F1Exception((short) 3); }
    }

    /** What was typed into the cell: the formula with its "=", or the value's text. */
    public String getEntry(int row, int col) throws F1Exception {
        String f = formulas.get(key(row, col));
        return (f != null) ? "=" + f : toText(getValue(row, col));
    }

    /** The formula of a cell without its "=", or null when the cell holds none. */
    public String getFormula(int row, int col) throws F1Exception { return formulas.get(key(row, col)); }

    public boolean getLogical(int row, int col) throws F1Exception {
        Object v = getValue(row, col);
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        return getNumber(row, col) != 0;
    }

    /** Enters text as typed: "=..." is a formula, a number is a number, anything else text. */
    public void setEntry(int row, int col, String entry) throws F1Exception {
        long k = key(row, col);
        if (entry == null || entry.length() == 0) {
            formulas.remove(k);
            values.remove(k);
        } else if (entry.startsWith("=") && entry.length() > 1) {
            formulas.put(k, entry.substring(1));
            values.put(k, book.evaluate(this, entry.substring(1)));
        } else {
            formulas.remove(k);
            values.put(k, Book.parseLiteral(entry));
        }
    }

    public void setText(int row, int col, String text) throws F1Exception {
        long k = key(row, col);
        formulas.remove(k);
        values.put(k, text);
    }

    public void setNumber(int row, int col, double number) throws F1Exception {
        long k = key(row, col);
        formulas.remove(k);
        values.put(k, Double.valueOf(number));
    }

    private int last(boolean row) {
        int max = -1;
        for (long k : values.keySet()) max = Math.max(max, row ? rowOf(k) : colOf(k));
        for (long k : formulas.keySet()) max = Math.max(max, row ? rowOf(k) : colOf(k));
        return max;
    }

    public int getLastRow() { return Math.max(last(true), 0); }
    public int getLastCol() { return Math.max(last(false), 0); }

    /** Copies the source range (entries, so formulas stay formulas) into the range of this sheet. */
    public void copyRange(int dRow1, int dCol1, int dRow2, int dCol2, Sheet src,
                          int sRow1, int sCol1, int sRow2, int sCol2, short how) throws F1Exception {
        // The how flags are ignored here and entries are always copied, while the library copies
        // what how selects.
        int rows = Math.min(dRow2 - dRow1, sRow2 - sRow1), cols = Math.min(dCol2 - dCol1, sCol2 - sCol1);
        String[][] copy = new String[rows + 1][cols + 1];
        for (int r = 0; r <= rows; r++)
            for (int c = 0; c <= cols; c++)
                copy[r][c] = src.getEntry(sRow1 + r, sCol1 + c);
        for (int r = 0; r <= rows; r++)
            for (int c = 0; c <= cols; c++)
                setEntry(dRow1 + r, dCol1 + c, copy[r][c]);
    }

    public GRObject getFirstGRObject() { return firstObject; }

    public GRObject getGRObject(String objName) throws F1Exception {
        for (GRObject o = firstObject; o != null; o = o.getNextObject())
            if (o.getName().equals(objName)) return o;
        return null;
    }
}
