package com.callazo.green.common;

import com.callazo.green.common.launcher.Launcher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * Contains code for actions that are closely related to the operating system
 * This class is not instantiatable
 */

public class CJSystem
{
    private final static CJTrace trace = new CJTrace(CJSystem.class);

    /**
     * Set the date and time when the system exits (i.e. as a shutdown action)
     * This method will override any previously set date and time value
     *
     * @param calendar date and time to set
     */
    public static synchronized void setDateAndTimeOnSystemExit(Calendar calendar)
    {
        // The hook is registered once per JVM. Later calls only replace the zone and offset it
        // will apply.
        if (dateAndTimeShutdownHook == null)
        {
            dateAndTimeShutdownHook = new DateAndTimeShutdownHook();
            Runtime.getRuntime().addShutdownHook(dateAndTimeShutdownHook);
        }

        // Only the offset from the current clock is kept, so the time set at exit is the requested
        // time plus however long the program kept running.
        dateAndTimeShutdownHook.setTimeAndDate(calendar);
    }

    /**
     * Set the time zone.
     *
     * Only done on embedded CVU products; elsewhere this does nothing.
     * It invokes the script scripts/settz and blocks until the script finishes.
     *
     * @param tz time zone to adopt
     */
    private static void setTimeZone(TimeZone tz) throws IOException, InterruptedException
    {
        if (!CJProduct.isEmbeddedCvu())
            return;

        // exec splits the command on whitespace, so the zone id is passed as a separate argument.
        String tzCmd = "scripts/settz " + tz.getID();

        if (trace.general)
            trace.info("Executing " + tzCmd);

        int exitCode = Launcher.pumpProcessAndBlock(Runtime.getRuntime().exec(tzCmd), null, null);

        // Exit codes 1 to 3 map to the exceptions below. Any other code, including 0, is treated
        // as success.
        if (exitCode == 1)
            throw new IllegalArgumentException("Timezone not supported on this computer: " + tz.getID());
        else if (exitCode == 2)
            throw new IOException("Error updating localtime");
        else if (exitCode == 3)
            throw new IOException("Error updating system configuration");
    }

    // invoke the appropriate script/commands to set the current time in the system
    private static void setTime(Date dateAndTime) throws IOException, InterruptedException
    {
        if (CJProduct.isOsWindows())
        {
            // On Windows, the date and the time are set by two separate commands.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy");
            String dateCmd = "cmd /c date " + dateFormatter.format(dateAndTime);

            if (trace.general)
                trace.info("Executing " + dateCmd);

            Launcher.pumpProcessAndBlock(Runtime.getRuntime().exec(dateCmd), null, null);

            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
            String timeCmd = "cmd /c time " + timeFormatter.format(dateAndTime);

            if (trace.general)
                trace.info("Executing " + timeCmd);

            Launcher.pumpProcessAndBlock(Runtime.getRuntime().exec(timeCmd), null, null);
        }
        else
        {
            // Month, day, hour, minute, year and seconds, in the order the Unix date command takes
            // them.
            SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy.ss");
            String cmd = "/bin/date " + formatter.format(dateAndTime);

            if (trace.general)
                trace.info("Executing " + cmd);

            Launcher.pumpProcessAndBlock(Runtime.getRuntime().exec(cmd), null, null);

            // -w writes the system time to the hardware clock and -u stores it as UTC, so the
            // setting persists when the machine is powered off.
            if (CJProduct.isOsLinux())      // also write the time to the hardware clock
                Launcher.pumpProcessAndBlock(Runtime.getRuntime().exec("/sbin/hwclock -w -u"), null, null);
        }
    }

    // for setDateAndTimeOnSystemExit()
    private static DateAndTimeShutdownHook dateAndTimeShutdownHook = null;

    /**
     * Shutdown hook holding the last requested zone and clock offset. The fields are set under the
     * CJSystem class lock and read when the JVM exits.
     */
    private static class DateAndTimeShutdownHook extends Thread
    {
        public TimeZone tz;
        public long timeDiff;
        
        public void run()
        {
            try
            {
                if (tz != null)
                    setTimeZone(tz);
                // A zero offset leaves the clock alone, so only the zone is applied.
                if (timeDiff != 0)
                    setTime(new Date(System.currentTimeMillis() - timeDiff));
            }
            catch (Exception e)
            {
                // Failures are logged, not thrown, because nothing can handle them during
                // shutdown.
                CJProduct.logFault("Error setting date and time on system exit", e);
            }
        }

        public void setTimeAndDate(Calendar calendar)
        {
            tz = calendar.getTimeZone();

            Calendar newCal = (Calendar) calendar.clone();              // clone to avoid mucking up the source calendar

            newCal.setTimeZone(TimeZone.getDefault());
            // Current time minus the requested instant. For example, a calendar 60000 ms ahead of
            // now gives -60000, and the hook later sets the clock to its current time plus 60000.
            timeDiff = System.currentTimeMillis() - newCal.getTimeInMillis();       
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private CJSystem(){}
}
