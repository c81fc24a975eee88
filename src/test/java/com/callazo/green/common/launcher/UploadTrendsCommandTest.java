package com.callazo.green.common.launcher;

import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendHistorianDeviceTest;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendRecordManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * The launcher's "uploadtrends" command (MonitoredLauncher uploadtrends) reaches the server through
 * the monitor's transport listener, and the server stores the trends of its network tree, as the
 * shell's storetrends does: the simulated BACnet device's trend log, known to the trend database,
 * comes into it. The server's end of the launcher transport is opened as Core.start opens it after
 * the licence check (launcher.transport.port), behind that check.
 */
public class UploadTrendsCommandTest
{
    private static final int PORT = 47981;
    private static MonitoredLauncher.CoreTransportThread monitor;
    private static String trendLogPath;

    @BeforeClass
    public static void startServerBehindLicence() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("TRN.instances", "1");
        SimulatedBACnetSystem.open("uploadtrendssys", PORT, props);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The trend log is committed before the system starts in the connection manager and
            // the trend historian starts, so both see it from their start.
            TrendHistorianDeviceTest.addTrendLog(session.getExpectedNode(SimulatedBACnetSystem.devicePath));
            session.commit();
        }
        finally
        {
            session.close();
        }
        SimulatedBACnetSystem.startInConnectionManager();
        RunmodeItems.startService("service.trendhistorian");
        session = CoreDataSession.open();
        try
        {
            // the trend database knows the trend log (its metadata, as a first collection makes it)
            // and holds none of its samples yet: storetrends stores the trend logs it knows
            trendLogPath = session.getExpectedNode(SimulatedBACnetSystem.devicePath + "/ahu1/trend1").getPath();
            new TrendRecordManager().getMetaData(session, trendLogPath);
        }
        finally
        {
            session.close();
        }

        // the monitor's listener on its transportPort, and its settings for the command line
        int port;
        // Port 0 lets the system pick a free port; the probe is closed at once so the monitor can
        // bind that same port below.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        File settings = new File(Files.createTempDirectory("launchers").toFile(), "server.properties");
        try (FileWriter writer = new FileWriter(settings))
        {
            writer.write("cjgreen.monitoredapp.transportPort=" + port + "\n");
        }
        // The launcher's command line reads its transportPort from this file, so executeMain in
        // the test reaches this monitor.
        System.setProperty("cjgreen.properties.file.path", settings.getAbsolutePath());
        monitor = new MonitoredLauncher().new CoreTransportThread(port, null);
        // The monitor is listening before the connector below connects to it.
        monitor.start();

        // Core.start with launcher.transport.port set: connect, report started, listen
        TransportConnector connector = new TransportConnector(port);
        Transport transport = connector.connect();
        transport.sendMessage("cj_corestarted");
        // Core.start is not run here, so its static transport fields are set by reflection, before
        // the listener thread starts.
        setCoreField("launcherTransportConnector", connector);
        setCoreField("launcherTransport", transport);
        Constructor<?> listener = Class.forName(Core.class.getName() + "$LauncherTransportThread").getDeclaredConstructor();
        listener.setAccessible(true);
        ((Thread) listener.newInstance()).start();
    }

    private static void setCoreField(String name, Object value) throws Exception
    {
        Field field = Core.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        // monitor stays null when setup failed before it was made.
        if (monitor != null)
            monitor.stopThread();
        RunmodeItems.stopService("service.trendhistorian");
        SimulatedBACnetSystem.close();
    }

    @Test
    public void uploadTrendsStoresTheDevicesTrendLog() throws Exception
    {
        // Nothing is stored before the command runs, so the count below comes from it.
        assertEquals(0, TrendHistorianService.getMetaData(trendLogPath).getRecordCount());
        new MonitoredLauncher().executeMain(new String[]{"uploadtrends"});
        int count = 0;
        // Polls every 100 ms for at most 150 rounds, about 15 s, and stops once all 2000 samples
        // are in.
        for (int i = 0; i < 150 && count < 2000; i++)
        {
            Thread.sleep(100);
            MetaDataObject metadata = TrendHistorianService.getMetaData(trendLogPath);
            count = metadata.getRecordCount();
        }
        // the simulated trend log's whole buffer: 2000 samples
        assertEquals(2000, count);
    }
}
