package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.web.reports.enhancedreporting.TestReports;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A trend report in the trend flipper format, run through UIReportRunner with the REPORT service
 * the server registers: two trend logs of an air handler, logged by the trend historian (started
 * as the WEBSERVER runmode's item, the samples through its stand-in for the field), one sampled a
 * minute before the other starts. The flipper gives a row a sample time and a column a trend.
 */
public class TrendFlipperReportTest
{
    /**
     * Static because the class setup starts it and the samples are handed to it through its ztest
     * hooks.
     */
    private static TrendHistorianService historian;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServices() throws Exception
    {
        ServiceTestSystems.open("trendreportsys");
        TestReports.installQuerySchema();
        ServiceTestSystems.addOperator("rita");
        RunmodeItems.runStatic("static.reports", true);
        historian = (TrendHistorianService) RunmodeItems.startService("service.trendhistorian");
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.trendhistorian");
        ServiceTestSystems.close();
    }

    @Test
    public void aRowASampleTimeAColumnATrend() throws Exception
    {
        // Truncated to the whole minute, e.g. 12:34:56.789 becomes 12:34:00.000, so the sample
        // times set in log and the expected row times below are the same instants.
        long now = System.currentTimeMillis() / 60000 * 60000;
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // an equipment without a control program file: the template's clone, given a phantom definition
            CoreEquipmentNode ahu = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment").clone(session.getExpectedNode("$geo/site"), "ahu1");
            ahu.setDefinition("ahu1");
            trendLog(ahu, "supply_trend", "Supply");
            trendLog(ahu, "return_trend", "Return");
            // The trend logs are committed before any samples are logged against them.
            session.commit();
            // Supply: 14.0, 15.0, 16.0 at 3, 2 and 1 minutes ago.
            log(session.getExpectedNode("$geo/site/ahu1/supply_trend"), now, 3, 14.0f);
            // Return: 22.0, 23.0 at 2 and 1 minutes ago.
            log(session.getExpectedNode("$geo/site/ahu1/return_trend"), now, 2, 22.0f);
        }
        finally
        {
            session.close();
        }
        String report = TestReports.createTrendReport();

        File csv = new File(folder.getRoot(), "trends.csv");
        // Runs as rita, the operator added in the setup, in a reports service user session.
        session = CoreDataSession.open(new ServiceUserSession("reports", Operator.getOperator("rita")), 1);
        try
        {
            UIReportRunner.runReport(session.getExpectedNode("$geo/site"), session.getRoot().evalToNode(report), csv, "csv");
        }
        finally
        {
            session.close();
        }
        // The CSV rows end in CRLF, so a different line ending would leave one row.
        List<String> rows = Arrays.asList(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\r\n"));
        // One header row plus one row for each of the three distinct sample times.
        assertEquals(rows.toString(), 4, rows.size());
        assertEquals(rows.toString(), "Time,Supply,Return", rows.get(0));
        // oldest first; the return trend starts a minute later
        assertEquals(rows.toString(), DateTimeField.format(new Date(now - 3 * 60000L)) + ",14.0,", rows.get(1));
        assertEquals(rows.toString(), DateTimeField.format(new Date(now - 2 * 60000L)) + ",15.0,22.0", rows.get(2));
        assertEquals(rows.toString(), DateTimeField.format(new Date(now - 60000L)) + ",16.0,23.0", rows.get(3));
    }

    /** A BACnet trend log with historical trending on. */
    private static void trendLog(CoreNode equipment, String name, String displayName) throws Exception
    {
        CoreNode trendLog = equipment.createChild(NodeType.toNodeType("BACNET-TREND-LOG"), name);
        trendLog.setDisplayName(displayName);
        trendLog.createChild(NodeType.toNodeType("BOOLEAN"), "historical_trending_enable").setValueString("true");
    }

    /** The historian logs the trend's samples, a minute apart up to a minute ago, rising from the value. */
    private static void log(CoreNode trendLog, long now, int count, float value) throws Exception
    {
        List<CoreTrendRecord> samples = new ArrayList<CoreTrendRecord>();
        for (int i = count; i >= 1; i--)
        {
            CoreTrendRecord sample = new CoreTrendRecord();
            sample.setTimestamp(new Date(now - i * 60000L));
            // Sequence numbers run 1 to count, oldest first.
            sample.setSequenceNumber(count + 1 - i);
            // Rises by one a minute: with count 3 and value 14.0, i = 3, 2, 1 gives 14.0, 15.0,
            // 16.0.
            sample.setValueAsReal(value + count - i);
            samples.add(sample);
        }
        historian.ztestSetupFakeData(samples);
        historian.ztestLogTrends(TrendAdapter.getMyAdapter(trendLog), null, false);
    }
}
