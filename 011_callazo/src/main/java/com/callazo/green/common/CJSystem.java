package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Provides methods for:
 * <ul>
 * <li>Setting the system date, time, and time zone</li>
 * </ul>
 */

public class CJSystem
{
    /**
     * Tracing is gated on trace.general so command strings are only built into log text when
     * general tracing is on.
     */
    private static final CJTrace trace = new CJTrace(CJSystem.class);

    /** Transitory, used to set time/date on system exit. */
    private static DateAndTimeShutdownHook dateAndTimeShutdownHook = null;

    /**
     * The marker sits beside the product base directory, in its parent, not inside it.
     */
    private final static File restoreMarkerFile = new File(CJProduct.getBaseDir().getParentFile(), "restore.note");

    // Delete our existence marker on exit?
    private static boolean deleteRestoreMarkerFileOnExit = false;

    /**
     * Updates the system date and/or time at the time when the system
     * is shutdown.
     *
     * @param dateAndTime The date/time and timezone to use as the system date and time
     */
    public static synchronized void setDateAndTimeOnSystemExit(Calendar dateAndTime)
    {
        // Create and install a shutdown handler to update the time at shutdown
        if (dateAndTimeShutdownHook == null) {
            // Only one hook is ever registered; later calls only replace the requested time and
            // zone on the same hook.
            dateAndTimeShutdownHook = new DateAndTimeShutdownHook();
            Runtime.getRuntime().addShutdownHook(dateAndTimeShutdownHook);
        }
        // Each call overwrites the previous request, so the last one made before shutdown wins.
        dateAndTimeShutdownHook.setTimeAndDate(dateAndTime);
    }

    /**
     * Returns true if a date/time shutdown has been set.
     */
    public static synchronized boolean isDateTimeShutdownSet()
    {
        // Stays true once any request was made, even if that request turned out to change nothing.
        return dateAndTimeShutdownHook != null;
    }

    /**
     * Returns true if the system restore marker file exists.
     */
    public static synchronized boolean restoreMarkerFileExists()
    {
        return restoreMarkerFile.exists();
    }

    /**
     * Arm the system restore marker file for deletion at system shutdown.
     */
    public static synchronized void deleteRestoreMarkerFileOnExit()
    {
        // Only sets a flag; the delete itself happens in the shutdown hook, and only if a
        // date/time request installed that hook.
        deleteRestoreMarkerFileOnExit = true;
    }


    private static class DateAndTimeShutdownHook
            extends Thread
    {
        public TimeZone tz;
        public long timeDiff;

        /**
         * Runs on JVM shutdown. The zone is set before the clock so the date command is read in
         * the new zone.
         */
        public void run()
        {
            // Apply the requested time zone and time - errors are only logged.
            try {
                if (tz != null)
                    setTimeZone( tz );
                // timeDiff was measured when the request was made, so the applied time is the
                // requested time plus the time elapsed since then.
                if (timeDiff != 0)   // There is a difference
                    setTime( new Date( System.currentTimeMillis() - timeDiff ));
            } catch (Exception ex) {
                CJProduct.logFault("Error setting date and time on system exit", ex);
            }

            // Remove the reboot status file, and the restore marker file if armed.
            try {
                // Cleanup runs in its own try block, so a failure setting the clock never skips
                // removing the reboot file.
                cleanupMachineRestart();
                if (deleteRestoreMarkerFileOnExit)
                    restoreMarkerFile.delete();
            } catch (Exception ex)
            {
                CJProduct.logFault("Error removing reboot status file", ex);
            }
        }

        public void setTimeAndDate(Calendar c)
        {
            // Calendar always carries a zone, so this is in practice never null and the zone is
            // always reapplied.
            tz = c.getTimeZone();

            // normalize the calendar to the computer's default TZ for setting the system time
            Calendar cCopy = (Calendar)c.clone();
            cCopy.setTimeZone(TimeZone.getDefault());
            // Positive when the requested time is in the past. For example, a request for 10:00
            // made at 10:05 gives 300000, and a shutdown at 10:20 sets 10:15.
            timeDiff = System.currentTimeMillis() - cCopy.getTimeInMillis();

            // The reboot status file is created at request time and removed by the hook when it
            // runs.
            if (tz != null || timeDiff != 0)
            {
                try
                {
                    setupForMachineRestart();
                } catch (Exception ex)
                {
                    CJProduct.logFault("Error creating reboot status file", ex);
                }
            }
        }
    }

    private static void setTimeZone(TimeZone tz)
            throws IOException, InterruptedException
    {
        // Zone changes are only made on the isAOpen platform; elsewhere the request is silently
        // ignored.
        if (!CJProduct.isAOpen())  // can put wintel code in here, too.
            return;
        String tzCmd = "scripts/settz " +  tz.getID();

        if (trace.general)
            trace.info("Executing " + tzCmd);

        // The exit codes 1 to 3 of the settz script map to the exceptions below; any other code is
        // treated as success.
        int exitCode = MonitoredLauncher.pumpProcessAndBlock( Runtime.getRuntime().exec(tzCmd),
                                                null, null);
        if (exitCode == 1)
            throw new IllegalArgumentException("Timezone not supported on this computer: " + tz.getID());
        else if (exitCode == 2)
            throw new IOException("Error updating localtime");
        else if (exitCode == 3)
            throw new IOException("Error updating system configuration");
        // Keep the JVM default zone in step with the system zone so later times are formatted in it.
        TimeZone.setDefault(tz);
    }

    private static void setTime(Date dateAndTime)
            throws IOException, InterruptedException
    {
        if (CJProduct.isOsWindows())
        {
            // Windows sets the date and the time with two separate commands, whose exit codes are
            // not checked.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy");
            String dateCmd = "cmd /c date " + dateFormatter.format( dateAndTime );

            if (trace.general)
                trace.info("Executing " + dateCmd);

            MonitoredLauncher.pumpProcessAndBlock( Runtime.getRuntime().exec(dateCmd),
                                                   null, null);

             SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
             String timeCmd = "cmd /c time " + timeFormatter.format( dateAndTime );

            if (trace.general)
                trace.info("Executing " + timeCmd);

            MonitoredLauncher.pumpProcessAndBlock( Runtime.getRuntime().exec(timeCmd),
                                                   null, null);
       }
        else
        {
            // The pattern gives the month, day, hour, minute, year and seconds layout that the
            // date command's positional argument expects.
            SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy.ss");
            String cmd = "/bin/date " + formatter.format( dateAndTime );

            if (trace.general)
                trace.info("Executing " + cmd);

            MonitoredLauncher.pumpProcessAndBlock( Runtime.getRuntime().exec(cmd),
                                                   null, null);

            // Write the new system time to the hardware clock, which is kept in UTC ("-u").
            if (CJProduct.isOsLinux())
                MonitoredLauncher.pumpProcessAndBlock( Runtime.getRuntime().exec("/sbin/hwclock -w -u"),
                                                   null, null);
        }
    }

    private static void setupForMachineRestart()
            throws Exception
    {
        // The reboot marker under /tmp is only used on the isAOpen platform.
        if (!CJProduct.isAOpen())  // can put wintel test code in here, too.
            return;
        File rebootFile = new File("/tmp/reboot.info");
        if (!rebootFile.exists())
            rebootFile.createNewFile();
    }

    private static void cleanupMachineRestart()
            throws Exception
    {
        if (!CJProduct.isAOpen())  // can put wintel test code in here, too.
            return;
        File rebootFile = new File("/tmp/reboot.info");
        if (rebootFile.exists())
            rebootFile.delete();
    }

    // Do not instantiate
    private CJSystem()
    {
    }
}
