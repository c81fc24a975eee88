package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.services.RunmodeItems;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * The health monitor, as the runmodes start it after the database: a memory pool over its
 * threshold makes it write the system health report (memory, core statistics, services, threads).
 */
public class HealthMonitorRunTest
{
    @After
    public void stop()
    {
        HealthMonitor.stop();
        // Puts back the threshold that the second test lowers to 1, so it does not carry into
        // later tests.
        CJProduct.setProperty("health.monitor.memory.threshold", "95");
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void startsWithTheShippedThreshold() throws Exception
    {
        CoreTestInstalls.get();
        // the WEBSERVER runmode's item, with the threshold of the shipped settings, in a JVM whose
        // Metaspace and G1 Eden have no maximum
        RunmodeItems.runStatic("static.healthmonitor", true);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("System Health Collector") && thread.isAlive()));
    }

    @Test
    public void poolOverThresholdWritesTheHealthReport() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("healthsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "healthsys");
        CoreDatabaseServer.openForServer();

        CJProduct.setProperty("health.monitor.memory.threshold", "1");
        // 2% of the heap kept through a full collection puts the old generation over 1%
        byte[][] kept = new byte[(int) (Runtime.getRuntime().maxMemory() / 50 / (1 << 20)) + 1][];
        for (int j = 0; j < kept.length; j++)
            kept[j] = new byte[1 << 20];
        // the health log of the logs folder may hold earlier reports; only what this start adds counts
        int earlier = read(CJProduct.getLogsDir()).length();
        HealthMonitor.start();
        String report = "";
        // Up to 100 rounds of 100 ms, about 10 s, until the last section of the report appears.
        for (int i = 0; i < 100 && !report.contains("Service status and queue sizes"); i++)
        {
            // Collections are what carry the kept arrays into the old generation, as the note
            // above has it.
            System.gc();
            Thread.sleep(100);
            report = read(CJProduct.getLogsDir()).substring(earlier);
        }
        // Reading kept after the loop keeps the arrays reachable through every collection above.
        assertTrue(kept.length > 0);
        assertTrue(report, report.contains("threshold exceeded"));
        assertTrue(report, report.contains("Memory usage and core statistics"));
        assertTrue(report, report.contains("Service status and queue sizes"));
    }

    private static String read(File dir) throws Exception
    {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                    text.append(read(file));
                else if (file.getName().startsWith("systemhealth"))
                    text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return text.toString();
    }
}
