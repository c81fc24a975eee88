package com.callazo.green.comm;

import com.callazo.green.common.FileLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Routes communication log messages to the "comm" file log and to the
 * configured ILogConsumer.
 * <p/>
 * Every message is written to the file log. Errors are reported to the
 * ILogConsumer only once per day, pointing to the file log for details.
 */
public class CommEnvironment {

    ILogConsumer logs;                // the instance of ILogConsumer
    /**
     * Created during class initialization, before the static block below opens the file log.
     */
    private static CommEnvironment me = new CommEnvironment();

    private static FileLogger flog;

    // date of the last error reported to the ILogConsumer
    private static Date last = null;
    /**
     * The day-level pattern means two errors compare equal when they fall on the same calendar
     * date, so only the first error of each day reaches the log consumer.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G");

    static { //try to provide a file in case the logging instance is not created
        try {
            flog = FileLogger.getLogger("comm");
        } catch (IOException e) {
            // Routes the failure through the normal path; log retries opening the file, so a later
            // call can still succeed.
            logError(0, "CommEnvironment: Failed to open 'comm.txt' error log");
        }
    }

    private CommEnvironment() {         // private constructor for singleton
        me = this;
        logs = new LogConsumerImpl();
    }

    /**
     * Writes msg to the file log and returns true if an error was already reported today, false if
     * this is the first of the day; only logError records the report, so other messages leave the
     * daily slot free.
     */
    private static boolean log(String msg) {
        try {
            // Opens the file log lazily if the static block could not.
            if (flog == null) // usually non-null, this check ensures non-null
                flog = FileLogger.getLogger("comm");
            flog.println(msg);
        } catch (IOException e) {
            System.err.println("CommEnvironment: Failed to write to 'comm.txt' error log");
        }

        Date now = new Date(System.currentTimeMillis());
        if (last != null &&
                formatter.format(now).equals(formatter.format(last)))
            return true;                    // already reported today

        return false;                   // first report of the day
    }

    private static boolean log(int num, String msg) {
        return log(String.valueOf(num) + " " + msg);
    }

    /**
     * Used to initialize the CommEnvironment with the instance of ILogConsumer that
     * will be used for logging.
     *
     * @param logs an instance of ILogConsumer to use for logging
     */
    public static void init(ILogConsumer logs) {
        me.logs = logs;
    }

    /**
     * Closes the files of the ILogConsumer.
     */
    public static void close() {
        me.logs.closeFiles();
    }

    public static void logError(int num, String msg) {
        // Only the first message of the day is passed on, and as a fixed pointer to the file log
        // rather than the message itself.
        if (!log(num, msg)) {
            last = new Date(System.currentTimeMillis());
            me.logs.logError(num, "The system is experiencing communication difficulties. Please consult the log: comm.txt for details.");
        }
    }

    public static void logInfo(int num, String msg) {
        // File log only; the return value is ignored and the day is not marked as reported.
        log(num, msg);
    }

    public static void writeBACnetDebugError(String msg, Throwable t) {
        log(msg);   // it goes here whether or not the logger has been initialized
        me.logs.writeBACnetDebugError(msg, t);  // it goes here if the logger has been initialized
    }

    public static void writeCMnetDebugError(String msg, Throwable t) {
        log(msg);   // it goes here whether or not the logger has been initialized
        me.logs.writeCMnetDebugError(msg, t);  // it goes here if the logger has been initialized
    }

    public static void writeCcnDebugError(String msg, Throwable t) {
        log(msg);   // it goes here whether or not the logger has been initialized
        me.logs.writeCcnDebugError(msg, t);  // it goes here if the logger has been initialized
    }

    public static void fatalError(String msg) {
        log(msg);   // it goes here whether or not the logger has been initialized
        me.logs.fatalError(msg);           // it goes here if the logger has been initialized
    }
}
