package com.callazo.green.report.layout;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.web.reports.enhancedreporting.TestReports;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The layout of a report whose parameters name no paper size and whose layout holds no trend
 * sample restrictions (TestReports' changes report, as the designer leaves one): it gives no page
 * size, and its root data source takes a trend window all the same.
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

    @Test
    public void trendWindowOfALayoutWithoutTrendSampleRestrictions() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            DatasourceLayout root = new ReportDefinition(session.getRoot().evalToNode(report)).getLayoutDefinition().getRootLevelDatasource();
            root.setTimeUnit("hours");
            root.setTimePeriod("1");
            root.setEndingTime("17:00");
            root.setPeriodicOrSample("periodic");
            assertEquals("hours", root.getTimeUnit());
            assertEquals("1", root.getTimePeriod());
            assertEquals("17:00", root.getEndingTime());
            assertEquals("periodic", root.getPeridoicOrSample());
            assertEquals("30 minutes", root.getPeriodicInterval());
        }
        finally
        {
            session.close();
        }
    }
}
