package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;

import org.junit.Test;

/** A WREDUCEROW formula in a designer book copies the non-blank source rows below its definition row. */
public class WREDUCEROWTest {
    @Test
    public void rowsAfterABlankSourceRowAreCopiedFromTheirOwnRow() throws Exception {
        ReportingManager.enableDeveloperMode("http://127.0.0.1:1", "/trees/geographic");
        Book book = new BookImpl();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 0, "north");
        sheet.setEntry(0, 1, "12");
        sheet.setEntry(2, 0, "south");
        sheet.setEntry(2, 1, "34");
        sheet.setEntry(0, 3, "zone");
        sheet.setEntry(0, 4, "temp");
        // A1:B3 has data in rows 0 and 2, with row 1 blank. D1:E1 in row 0 heads the output, so
        // results start in row 1.
        sheet.setEntry(0, 6, "=WREDUCEROW(A1:B3, D1:E1, \"out\")");
        ReportingManager.forceRefresh(book);
        assertEquals("north", sheet.getText(1, 3));
        assertEquals("12", sheet.getText(1, 4));
        // Row 2 takes both of its cells from source row 2, so the blank row is dropped rather than
        // copied.
        assertEquals("south", sheet.getText(2, 3));
        assertEquals("34", sheet.getText(2, 4));
    }
}
