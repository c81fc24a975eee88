package com.callazo.green.f1j;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JTextArea;

import org.junit.Test;

/** A WTREND formula in a designer book whose header argument is no range reports it in the designer's messages. */
public class WTRENDTest {
    @Test
    public void aHeaderThatIsNoRangeIsReportedAsAnInvalidDestination() throws Exception {
        assumeFalse("the designer's message window needs a display", GraphicsEnvironment.isHeadless());
        ReportingManager.enableDeveloperMode("http://127.0.0.1:1", "/trees/geographic");
        DesignerManager manager = new DesignerManager("/trees/geographic");
        try {
            ReportingManager.setManager(manager);
            Book book = new BookImpl();
            Sheet sheet = book.getSheet(0);
            sheet.setEntry(0, 0, "=WTREND(\"#site/trend\", 10, \"A3:B3\", \"out\")");
            ReportingManager.forceRefresh(book);
            Field messages = DesignerManager.class.getDeclaredField("txtArea");
            messages.setAccessible(true);
            String text = ((JTextArea) messages.get(manager)).getText();
            assertTrue(text, text.contains("WTREND function call failed for destination range named out: invalid destination"));
        } finally {
            ReportingManager.setManager(null);
            manager.dispose();
        }
    }
}
