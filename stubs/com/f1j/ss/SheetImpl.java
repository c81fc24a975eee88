// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

/** The sheet class the library hands out; the project casts to it for layout details. */
public class SheetImpl extends Sheet {
    SheetImpl(Book book, String name) {
        super(book, name);
    }

    public boolean isEmpty() { return values.isEmpty() && formulas.isEmpty(); }

    /** Column width in twips (1/20 point). */
    public int getColWidth(int col) { return 64 * 20; }

    /** Row height in twips (1/20 point). */
    public int getRowHeight(int row) { return 15 * 20; }
}
