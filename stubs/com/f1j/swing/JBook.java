// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.swing;

import com.f1j.ss.BookImpl;
import com.f1j.ss.Book;
import com.f1j.ss.GRObject;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** A view of a book's first sheet as a grid; typing into a cell enters text or a formula. */
public class JBook extends JTable {
    private final Book book;
    private final List<EndRecalcListener> listeners = new ArrayList<EndRecalcListener>();

    public JBook() {
        this(new BookImpl());
    }

    public JBook(final Book book) {
        this.book = book;
        setModel(new AbstractTableModel() {
            // The grid is fixed at 50 rows and 12 columns here, while the library's JBook spans
            // the whole sheet.
            public int getRowCount() { return 50; }
            public int getColumnCount() { return 12; }
            public String getColumnName(int col) { return book.formatRCNr(0, col, false, false).replace("1", ""); }
            public Object getValueAt(int row, int col) {
                try { return sheet().getText(row, col); } catch (F1Exception e) { return e.getMessage(); }
            }
            public boolean isCellEditable(int row, int col) { return true; }
            public void setValueAt(Object value, int row, int col) {
                try {
                    sheet().setEntry(row, col, (String) value);
                    book.recalc();
                } catch (F1Exception e) {
                    // the cell keeps its former entry
                }
                fireTableDataChanged();
            }
        });
        book.addEndRecalcHook(new Runnable() {
            public void run() {
                EndRecalcEvent e = new EndRecalcEvent(JBook.this);
                for (EndRecalcListener l : new ArrayList<EndRecalcListener>(listeners)) l.endRecalc(e);
                ((AbstractTableModel) getModel()).fireTableDataChanged();
            }
        });
    }

    private Sheet sheet() throws F1Exception { return book.getSheet(0); }

    public Book getBook() { return book; }

    public void addEndRecalcListener(EndRecalcListener l) { listeners.add(l); }

    /** The drawing object of that name on the first sheet, or null. */
    public GRObject getObject(String name) {
        try { return sheet().getGRObject(name); } catch (F1Exception e) { return null; }
    }
}
