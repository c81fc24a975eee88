package com.callazo.green.f1j;

import static org.junit.Assert.assertTrue;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A WTREND formula in a report book whose header argument is no range tells the report's user of an invalid destination. */
public class WTRENDTest {
    @Test
    public void aHeaderThatIsNoRangeIsReportedAsAnInvalidDestination() throws Exception {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("wtrendsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "wtrendsys");
        CoreDatabaseServer.openForServer();
        UserSession user = new ServiceUserSession("report");
        CoreDataSession session = CoreDataSession.open(user);
        try {
            CoreNode site = session.getExpectedNode("$geo/site");
            Book book = new BookImpl();
            ReportingManager.enableReportingMode(site, site, book);
            book.getSheet(0).setEntry(0, 0, "=WTREND(\"trend\", 10, \"A3:B3\", \"out\")");
            ReportingManager.forceRefresh(book);
            List<String> told = new ArrayList<String>();
            for (Object error : user.getErrorManager().getUserErrors())
                told.add(((ErrorManager.ErrorMessage) error).detailText);
            assertTrue(told.toString(), told.contains("WTREND function call failed for destination range named out: invalid destination"));
        } finally {
            session.close();
            user.close();
            CoreDatabaseServer.close();
        }
    }
}
