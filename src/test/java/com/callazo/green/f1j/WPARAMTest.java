package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;

import org.junit.Test;

/** A WPARAM formula in a designer book, in developer mode, shows its default and is stored by a refresh. */
public class WPARAMTest {
    @Test
    public void parameterCellShowsDefaultAndIsStored() throws Exception {
        // Developer mode is switched on before the book is made and the formula is entered.
        ReportingManager.enableDeveloperMode("http://127.0.0.1:1", "/trees/geographic");
        Book book = new BookImpl();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 0, "=WPARAM(\"site\", \"S\", \"Main\")");
        // Before any refresh, the cell already shows the formula's third argument, its default
        // value.
        assertEquals("Main", sheet.getText(0, 0));
        ReportingManager.forceRefresh(book);
        // The refresh registers the parameter under its first argument, "site", and keeps that
        // default.
        assertEquals("Main", ReportingManager.getContextQueue(book).getParameterObject("site").defaultVal);
    }
}
