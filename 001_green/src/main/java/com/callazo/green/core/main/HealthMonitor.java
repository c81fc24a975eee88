/*
 * Writes a system health report to the "systemhealth" log when a memory pool crosses a set share
 * of its maximum. start registers JMX usage thresholds on the memory pools and a listener on the
 * memory bean, then starts a collector thread. The listener builds a reason string and hands it to
 * that thread, which writes memory, core statistics, service and thread dumps outside the JMX
 * notification callback. stop interrupts the thread and waits up to five seconds.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.process.executable.Corestat;
import com.callazo.green.core.process.executable.Memory;
import com.callazo.green.core.process.executable.Services;
import com.callazo.green.core.process.executable.Threadlist;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public final class HealthMonitor
{
    private static final String logFilename = "systemhealth";

    /**
     * Shared by start, stop and the memory listener; it stays null when monitoring is turned off.
     */
    private static CollectorThread thread;

    private HealthMonitor(){}


    public static void start()
    {
        // Only the value "off", in any case, disables monitoring; any other value, or none,
        // enables it.
        String val = CJProduct.getProperty("health.monitor.level", "");
        if (val.equalsIgnoreCase("off"))
            return;

        // A percentage of each pool's maximum, 95 when the property is not set.
        float threshold = CJProduct.getFloatProperty("health.monitor.memory.threshold", 95.0f);

        registerMemoryMonitors(threshold);

        thread = new CollectorThread();
        thread.startMonitor();
    }

    public static void stop()
    {
        if (thread != null)
            thread.stopMonitor();
    }

    public static void registerMemoryMonitors(double threshold) {
        final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        NotificationEmitter emitter = (NotificationEmitter) mbean;

        // Both kinds of threshold crossing lead to the same check; other notification types are
        // ignored.
        class MyListener implements NotificationListener {
            public void handleNotification(Notification notification, Object handback) {
                String notifType = notification.getType();
                if (notifType.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED) ||
                    notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
                    CompositeData cd = (CompositeData) notification.getUserData();
                    MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
                    MemoryUsage usage = info.getUsage();
                    boolean collectionThreshold = notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED);
                    String reason = "Memory " +(collectionThreshold ? "collection " : "")+ "threshold exceeded for " + info.getPoolName() +
                        " (init: " + bytesToMegs(usage.getInit()) +
                        "MB, used: " + bytesToMegs(usage.getUsed()) +
                        "MB, committed: " + bytesToMegs(usage.getCommitted()) +
                        "MB, max: " + bytesToMegs(usage.getMax()) + "MB)";
                    // Only hands the reason to the collector thread; the report itself is written
                    // on that thread.
                    thread.requestCheck(reason, CollectorThread.RequestType.MEMORY);
                }
            }
            private long bytesToMegs(long bytes) {
                // Integer division truncates, so 1,572,863 bytes shows as 1 MB; a max of -1 shows
                // as 0.
                return bytes/1024/1024;
            }
        }

        MyListener listener = new MyListener();
        emitter.addNotificationListener(listener, null, null);

        List<MemoryPoolMXBean> mPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean poolBean : mPoolBeans) {
            // a pool with no maximum (-1: Metaspace, G1 Eden) has no threshold as a share of it
            if (poolBean.getName().contains("Survivor") || poolBean.getUsage().getMax() < 0)
                continue;

            // Only pools that report a maximum get here.
            long poolMax = poolBean.getUsage().getMax();
            // threshold is a double, so the division is not truncated; with a max of 1,000,000,000
            // bytes and 95, the threshold becomes 950,000,000 bytes.
            long poolThreshold = Math.round(poolMax*(threshold/100));
            // The collection threshold, checked after a garbage collection, is preferred; a pool
            // that supports neither gets no threshold.
            if (poolBean.isCollectionUsageThresholdSupported())
                poolBean.setCollectionUsageThreshold(poolThreshold);
            else if (poolBean.isUsageThresholdSupported())
                poolBean.setUsageThreshold(poolThreshold);
        }
    }

    public static void checkHealth(CollectorThread.RequestType type, String reason) {
        try {
            // Each report is appended to the same named logger.
            FileLogger log = FileLogger.getLogger(logFilename);
            PrintWriter logWriter = null;
            try {
                logWriter = new PrintWriter(log);
                logWriter.print(new java.util.Date());
                logWriter.print("    ");
                logWriter.println(reason);
                logWriter.println();

                logWriter.println("Memory usage and core statistics:");
                Memory.doShow(logWriter);

                Corestat.writeCoreStatistics(logWriter);
                logWriter.println();

                // Services dump.
                logWriter.println("Service status and queue sizes:");
                Services.print(logWriter, false);
                logWriter.println();

                // Thread listing.
                logWriter.println("Thread stack traces");
                ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
                // CPU time and lock contention are included only when the JVM both supports and
                // has enabled them.
                Threadlist.printThreadInfo(logWriter, null,
                    threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled(),
                    threadBean.isThreadContentionMonitoringSupported() && threadBean.isThreadContentionMonitoringEnabled(),
                    true);

                logWriter.println("Finished at "+new java.util.Date());
                logWriter.println();
                logWriter.println();
                logWriter.println();

            } finally {
                // Runs even when a section throws, so the writer is closed on every path.
                FileHelper.closeQuiet(logWriter);
            }
        } catch (IOException e) {
            // A logging failure is reported as a product fault and not passed on to the collector
            // thread.
            CJProduct.logFault("Error logging system health information", e);
        }
    }

    /**
     * Waits on sleepMonitor until a request arrives, then writes the report, so reports never run
     * on the JMX notification thread.
     */
    private static final class CollectorThread extends Thread {
        CollectorThread() {
            super("System Health Collector");
        }

        private enum RequestType { MEMORY }

        /**
         * Guards requestReason and requestType and carries the wake-up from requestCheck to run.
         */
        private final Object sleepMonitor = new Object();
        private String requestReason;
        private RequestType requestType;

        public void startMonitor() {
            start();
        }

        public void stopMonitor() {
            interrupt();

            try {
                // Waits at most five seconds for a report in progress to finish; an interrupt
                // during this wait is ignored.
                join(5000);
            } catch (InterruptedException ignored) { }
        }

        /**
         * Only the latest reason and type are kept; both are set under the lock so run reads them
         * as a pair.
         */
        public void requestCheck(String reason, RequestType type) {
            synchronized(sleepMonitor) {
                requestReason = reason;
                requestType = type;
                sleepMonitor.notify();
            }
        }

        public void run() {
            try {
                while (true) {
                    String reason;
                    RequestType type;
                    synchronized(sleepMonitor) {
                        // Releases the lock while waiting; an interrupt here ends the loop and the
                        // thread.
                        sleepMonitor.wait();
                        reason = requestReason;
                        type = requestType;
                    }
                    // Called outside the lock so requestCheck does not block while the report is
                    // being written.
                    checkHealth(type, reason);
                }
            } catch (InterruptedException ignore) {
            }
        }
    }
}
