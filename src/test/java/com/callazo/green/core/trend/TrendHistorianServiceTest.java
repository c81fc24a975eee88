package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The trend historian, started as the WEBSERVER runmode's service.trendhistorian item, logs a
 * BACnet trend log's samples into the trend database and answers a trend data request for them
 * from there. The samples come through the historian's own stand-in for the field (its ztest
 * hooks), as no BACnet connection to a device is configured in the system.
 */
public class TrendHistorianServiceTest
{
    private static final String TREND_LOG = "/trees/geographic/site/ahu1/zone_temp_trend";
    private static TrendHistorianService historian;

    @BeforeClass
    public static void startHistorian() throws Exception
    {
        ServiceTestSystems.open("trendsys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // an air handler's equipment with its BACnet trend log object
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/defs/master/bacnet/new_equipment").clone(session.getExpectedNode("/trees/geographic/site"), "ahu1");
            equipment.setDefinition("ahu1");
            equipment.createChild(NodeType.toNodeType("BACNET-TREND-LOG"), "zone_temp_trend");
            session.commit();
        }
        finally
        {
            session.close();
        }
        historian = (TrendHistorianService) RunmodeItems.startService("service.trendhistorian");
        assertNotNull(historian);
    }

    @AfterClass
    public static void stopHistorian() throws Exception
    {
        RunmodeItems.stopService("service.trendhistorian");
        ServiceTestSystems.close();
    }

    @Test
    public void samplesAreLoggedAndReadBack() throws Exception
    {
        // Truncated to the whole second, so the stored timestamps match the range bounds below
        // exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        List<CoreTrendRecord> samples = new ArrayList<CoreTrendRecord>();
        for (int i = 3; i >= 1; i--)
        {
            CoreTrendRecord sample = new CoreTrendRecord();
            sample.setTimestamp(new java.util.Date(now - i * 60000L));
            // Sequence numbers 1, 2, 3, oldest first.
            sample.setSequenceNumber(4 - i);
            // Falls toward now: 23.0 at 3 minutes ago, 22.0 at 2 and 21.0 at 1 minute ago.
            sample.setValueAsReal(20.0f + i);
            samples.add(sample);
        }
        historian.ztestSetupFakeData(samples);

        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode trendLog = session.getExpectedNode(TREND_LOG);
            historian.ztestLogTrends(TrendAdapter.getMyAdapter(trendLog), null, false);
            assertEquals(3, TrendHistorianService.getMetaData(trendLog.getPath()).getRecordCount());

            // The end equals the newest sample's time, and all three records are expected, so the
            // newest must be inside the range; a count of 10 leaves room for more than three.
            TrendResponseObject answer = TrendHistorianService.getByRange(trendLog, new Timestamp(now - 10 * 60000L),
                new Timestamp(now - 60000L), 10, true, false, true, 0);
            List records = answer.getResultList();
            assertEquals(3, records.size());
            // The first record is 23.0, the oldest, so the records come back oldest first.
            assertEquals(23.0f, ((CoreTrendRecord) records.get(0)).getValueAsReal(), 0.0f);
            assertEquals(21.0f, ((CoreTrendRecord) records.get(2)).getValueAsReal(), 0.0f);
        }
        finally
        {
            session.close();
        }
    }
}
