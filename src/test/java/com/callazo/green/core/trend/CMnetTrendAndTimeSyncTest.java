package com.callazo.green.core.trend;

import com.callazo.green.core.comm.connection.SimulatedCMnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.TimeSyncServiceDeviceTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The WEBSERVER runmode's static.timesync item sets the clock of the CMnet gateway stand-in (its
 * connection started behind the licence check), and the trend historian, started as the
 * service.trendhistorian item, stores the trend log of the gateway's module 8 into the trend
 * database, each sample stamped back from the gateway's clock.
 */
public class CMnetTrendAndTimeSyncTest
{
    @BeforeClass
    public static void startGatewayAndHistorian() throws Exception
    {
        SimulatedCMnetSystem.open("cmnettrendsys", 47964);
        // the module has logged channel 2 six times, every 5 minutes; the gateway's clock is 3 hours behind
        SimulatedCMnetSystem.gateway.module(SimulatedCMnetSystem.MODULE).logSamples(2, 40, 41, 42, 44, 45, 47);
        // Setting the clock 3 hours back (10,800,000 ms) puts it far outside the 120000 ms bound
        // checked below, so only a time sync can make that check pass.
        SimulatedCMnetSystem.gateway.setClock(System.currentTimeMillis() - 3 * 3600000L);
        SimulatedCMnetSystem.startInConnectionManager();
        // The historian must be running before the test asks it to store the gateway's trend log.
        assertNotNull(RunmodeItems.startService("service.trendhistorian"));
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        RunmodeItems.runStatic("static.timesync", false);
        RunmodeItems.stopService("service.trendhistorian");
        SimulatedCMnetSystem.close();
    }

    @Test
    public void theGatewaysClockIsSetAndItsModulesTrendIsStored() throws Exception
    {
        TimeSyncServiceDeviceTest.startAndSyncSoon();
        // Polls for at most 100 × 100 ms = 10 s and stops as soon as the gateway reports a time
        // set; if none comes, the skew check below fails.
        for (int i = 0; i < 100 && SimulatedCMnetSystem.gateway.getTimeSet() == null; i++)
            Thread.sleep(100);
        long skew = Math.abs(SimulatedCMnetSystem.gateway.getClock() - System.currentTimeMillis());
        // 120000 ms is 2 minutes either way of the server's clock.
        assertTrue("the gateway's clock is " + skew + " ms off", skew < 120000);

        CoreDataSession session = CoreDataSession.open();
        try
        {
            CoreNode trendLog = session.getExpectedNode(SimulatedCMnetSystem.modulePath + "/driver/trnd1");
            TrendHistorianService.storeTrendsNow(trendLog, false);
            MetaDataObject metadata = TrendHistorianService.getMetaData(trendLog.getPath());
            // The six samples logged for channel 2 in the setup.
            assertEquals(6, metadata.getRecordCount());
            long newest = metadata.getNewestSampleTime().getTime();
            // Compared with the gateway's clock, not the server's, because each sample is stamped
            // back from the gateway's clock.
            assertTrue("the newest sample is not from the gateway's last minutes", Math.abs(SimulatedCMnetSystem.gateway.getClock() - newest) < 120000);
        }
        finally
        {
            session.close();
        }
    }
}
