package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.web.reports.enhancedreporting.TestReports;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * The layout of a report whose parameters name no paper size (TestReports' changes report, as
 * the designer leaves one): it gives no page size.
 */
public class ReportLayoutTest
{
    private static String report;

    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("layoutsys");
        report = TestReports.createChangesReport("flat_tree");
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        ServiceTestSystems.close();
    }

    @Test
    public void noPaperSizeGivesNoPageSize() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            ReportLayoutDefinition layout = new ReportDefinition(session.getRoot().evalToNode(report)).getLayoutDefinition();
            assertNull(layout.getPageheight());
            assertNull(layout.getPageWidth());
        }
        finally
        {
            session.close();
        }
    }
}
