/*
 * Log output is written through a Writer that keeps one shared logger per name. Plain loggers and
 * loggers that prefix each line with a date go to a .txt file under a folder named for the current
 * week's start day, inside the product logs folder. Loggers are found or created under a lock on
 * the class and held in a map of weak references. Each file is opened lazily in append mode, moved
 * to a new folder when the week changes, and closed after a short idle delay. A timed event,
 * scheduled on the first logger request once the product is initialized, deletes week folders
 * older than a configured number of weeks and then schedules itself again for the next day.
 */
package com.callazo.green.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Writer that logs to text files in weekly directories under the logs directory.
 */
public abstract class FileLogger extends Writer {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Each LogFile constant adds itself to LogFile.logFiles, which getLogger(String) searches to
     * choose the file type for a known name.
     */
    public static final LogFile AUTOBUILDER = new LogFile("autobuilder", FileType.DATESTAMPED);
    public static final LogFile CORE = new LogFile("core", FileType.DATESTAMPED);
    public static final LogFile COMM = new LogFile("comm", FileType.DATESTAMPED);
    public static final LogFile DOWNLOAD = new LogFile("download", FileType.DATESTAMPED);
    public static final LogFile TRENDS = new LogFile("trends", FileType.DATESTAMPED);
    public static final LogFile CRASH = new LogFile("crash", FileType.NORMAL);
    public static final LogFile FAULT = new LogFile("fault", FileType.NORMAL);
    public static final LogFile FIELDASSISTANT = new LogFile("fieldassistant", FileType.DATESTAMPED);
    public static final LogFile LAUNCHER = new LogFile("launcher", FileType.NORMAL);
    public static final LogFile UNITTEST = new LogFile("unittest", FileType.DATESTAMPED);
    public static final LogFile WEB = new LogFile("web", FileType.NORMAL);
    public static final LogFile TIMEMACHINE = new LogFile("timemachine", FileType.DATESTAMPED);
    public static final LogFile CLIPPING = new LogFile("clipping", FileType.NORMAL);

    public static FileLogger createNormalLogger(String name) throws IOException {
        return getLoggerHelper(name, FileType.NORMAL);
    }

    public static FileLogger createDateStampLogger(String name) throws IOException {
        return getLoggerHelper(name, FileType.DATESTAMPED);
    }

    /**
     * This method will return a FileLogger if the Normal Date Stamped file can be opened.  This method
     * should be used when it is critical that the FileLogger not fail - such as when logging Fault
     * information.
     *
     * @param name The name of the Fault Logger to create.
     * @return A FileLogger or if one couldn't be created, a SystemOutFileLoggerImpl (that writes to System.out).
     */
    public static FileLogger createDateStampOrSystemOutLogger(String name) {
        try {
            return getLoggerHelper(name, FileType.DATESTAMPED);
        } catch (IOException e) {
            return new SystemOutFileLoggerImpl();
        }
    }

    /**
     * Names are compared to the predefined logs without regard to case; unknown names get a plain
     * logger.
     */
    public static FileLogger getLogger(String name) throws IOException {
        for (LogFile logFile : LogFile.logFiles) {
            if (logFile.getFilename().equalsIgnoreCase(name)) {
                return getLogger(logFile);
            }
        }
        return getLoggerHelper(name, FileType.NORMAL);
    }

    public static FileLogger getLogger(LogFile logFile) throws IOException {
        return getLoggerHelper(logFile.getFilename(), logFile.getType());
    }

    /**
     * The type only counts when the logger is first created; a later request for the same name
     * returns the existing logger whatever type it asks for.
     */
    private static FileLogger getLoggerHelper(String name, FileType type) throws IOException {
        if (CJProduct.isInited() && !logExpirationEvent.isScheduled())
            logExpirationEvent.schedule();

        // The lock keeps find-then-register atomic, so two threads cannot create two loggers for
        // one name.
        synchronized (FileLogger.class) {
            FileLogger logger = findLogger(name);
            if (logger == null) {
                if (type == FileType.NORMAL)
                    logger = new FileLoggerImpl(name);
                else
                    logger = new DateStampedFileLoggerImpl(name);
                registerLogger(name, logger);
            }

            return logger;
        }
    }

    public abstract void print(String s) throws IOException;

    public abstract void println(String s) throws IOException;

    public abstract void println() throws IOException;

    /**
     * The folder is named year-month-day of the week start, with month and day zero-padded, so
     * month 3 and day 5 become "03" and "05".
     */
    public static File getCurrentLogDirectory() {
        Calendar cal = Calendar.getInstance();
        adjustToWeekStart(cal);

        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH)+1);
        String day = String.valueOf(cal.get(Calendar.DATE));

        StringBuffer dir = new StringBuffer(10);
        dir.append(year).append('-');
        if (month.length()==1)
            dir.append('0');
        dir.append(month);
        dir.append('-');
        if (day.length()==1)
            dir.append('0');
        dir.append(day);

        return new File(CJProduct.getLogsDir(), dir.toString());
    }

    //////////////////////////////////////////////////////////
    // private classes and methods only below

    private static Map<String,WeakReference<FileLogger>> loggers = new HashMap<String, WeakReference<FileLogger>>();

    /**
     * Cleared references are purged first; a logger no caller still holds can be collected, and
     * the next request then builds a new one.
     */
    private static FileLogger findLogger(String key){
        for(Iterator<WeakReference<FileLogger>> it = loggers.values().iterator(); it.hasNext();){
            WeakReference<FileLogger> ref = it.next();
            if(ref.get() == null)
                it.remove();
        }
        WeakReference<FileLogger> ref = loggers.get(key);
        return ref == null ? null : ref.get();
    }

    private static void registerLogger(String key, FileLogger logger){
        loggers.put(key, new WeakReference<FileLogger>(logger));
    }

    /**
     * Rebuilding from year and day of year drops the time of day, giving midnight; then it steps
     * back one day at a time, at most six, to the locale's first day of the week.
     */
    private static void adjustToWeekStart(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // this enforces that everything is done in terms of FirstDayOfWeek
        while(cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
            cal.add(Calendar.DAY_OF_WEEK, -1);
    }

    /**
     * Base class for loggers
     */
    private abstract static class BaseLoggerImpl extends FileLogger{
        protected abstract Writer getWriter() throws IOException;

        /**
         * A null string is written as "null".
         */
        public void print(String s) throws IOException {
            s = String.valueOf(s);
            write(s, 0, s.length());
        }

        public void println() throws IOException {
            write(LINE_SEPARATOR, 0, LINE_SEPARATOR.length());
        }

        public void println(String s) throws IOException {
            print(s);
            println();
        }

        public void write(char[] cbuf, final int off, final int len) throws IOException {
            getWriter().write(cbuf, off, len);
        }
    }

    /**
     * Create a FileLogger that writes to the specified file.
     * The file is closed after a few seconds of not writing to it.
     * If file specified by filename does not exist, it will be created.
     */
    private static class FileLoggerImpl extends BaseLoggerImpl {
        private static final int CLOSE_AFTER_SECONDS = 2;

        private String logFileBase;
        /**
         * Week bounds in milliseconds that decide when getWriter must switch to a new folder.
         */
        private long nextWeekMillis;
        private long curWeekMillis;
        private File logFile;
        private Writer writer;

        /**
         * Writes reschedule this event, so the file closes only after CLOSE_AFTER_SECONDS with no
         * writes.
         */
        private final TimedEvent closeFileEvent = new TimedEvent(){
            public String getName() {
                return "Delayed Log File Closer";
            }

            public void run() {
                synchronized(this){
                    try {
                        FileLoggerImpl.this.closeWriter();
                    } catch (IOException e) {
                    }
                }
            }
        };

        private FileLoggerImpl(String logFileBase) throws IOException {
            if (logFileBase == null)
                throw new NullPointerException();
            if (!CJProduct.getLogsDir().exists() && !CJProduct.getLogsDir().mkdir())
                throw new IOException("Error creating " + CJProduct.getLogsDir() + " directory");
            if (!CJProduct.getLogsDir().canWrite())
                throw new IOException("Cannot write to " + CJProduct.getLogsDir() + " directory");
            this.logFileBase = logFileBase;
        }

        protected Writer getWriter() throws IOException {
            // Unscheduling stops an idle close from firing between opening the writer and writing
            // to it.
            closeFileEvent.unschedule();
            long curTimeMillis = CJIO.currentTimeMillis();
            // Covers the first call, a clock set backwards, and the start of a new week.
            if(nextWeekMillis == 0 || // first time
                    curTimeMillis <= curWeekMillis || // time reset backwards
                    curTimeMillis >= nextWeekMillis) { // new week started
                // Closing here makes the next open use the new week's folder.
                closeWriter();       // close to fold over to a new week
                final Calendar cal = Calendar.getInstance();
                adjustToWeekStart(cal);
                logFile = determineNewLogFile();
                // Only the week folder is created; the logs folder was checked in the constructor.
                if(!logFile.getParentFile().exists() && !logFile.getParentFile().mkdir()){
                    throw new IOException("Cannot create new directory \"" + logFile.getParentFile() + "\"");
                }
                curWeekMillis = cal.getTimeInMillis();
                cal.add(Calendar.WEEK_OF_YEAR,1);
                nextWeekMillis = cal.getTimeInMillis();
            }
            // Opens in append mode, so an existing file for the week is extended, not replaced.
            synchronized(this) {
                if(writer == null)
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                return writer;
            }
        }

        private synchronized void closeWriter() throws IOException {
            if(writer != null) {
                try {
                    writer.close();
                } finally {
                    writer = null;
                }
            }
        }

        private File determineNewLogFile() {
            return new File(getCurrentLogDirectory(), logFileBase + ".txt");
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);
            closeFileEvent.schedule(CLOSE_AFTER_SECONDS);
        }

        public void flush() throws IOException {
            synchronized(this){
                if(writer != null)
                    writer.flush();
            }
        }

        /**
         * Removing the map entry makes the next request for this name build a fresh logger.
         */
        public void close() throws IOException {
            closeFileEvent.unschedule();
            closeWriter();
            loggers.remove(logFileBase);
        }
    }

    private static class DateStampedFileLoggerImpl extends FileLoggerImpl {

        private final Date utilDate = new Date();
        /**
         * Carries across calls whether the last write ended a line, so a header is printed only at
         * the start of a line.
         */
        private boolean startOfLine = true;

        private DateStampedFileLoggerImpl(String filename) throws IOException {
            super(filename);
        }

        private void printDateHeader() throws IOException {
            utilDate.setTime(CJIO.currentTimeMillis());
            String dateStr = utilDate.toString();
            // super.write goes to the plain logger, so the header is not scanned for line breaks
            // or given another header.
            super.write(dateStr.toCharArray(), 0, dateStr.length());
            super.write(HEADER_SEPARATOR_STRING, 0, HEADER_SEPARATOR_STRING.length);
        }

        private final static char[] HEADER_SEPARATOR_STRING = " - ".toCharArray();

        /**
         * Example: println("x") writes the header and "x" and clears startOfLine; the separator
         * that follows ends in a newline, sets startOfLine again and gets no header.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            if (startOfLine)
                printDateHeader();
            int lastLineStart = off;
            for (int i = 0; i < len; ++i) {
                if (cbuf[i+off] == '\n') {
                    int newLineStart = i + off + 1;
                    super.write(cbuf, lastLineStart, newLineStart - lastLineStart);
                    lastLineStart = newLineStart;
                    startOfLine = true;
                }
            }
            // A piece with no closing newline leaves the line open for the next call.
            if (lastLineStart < len + off) {
                super.write(cbuf, lastLineStart, len + off - lastLineStart);
                startOfLine = false;
            }
        }
    }

    /**
     * Fallback that writes to System.out when no log file can be opened.
     */
    private static class SystemOutFileLoggerImpl extends BaseLoggerImpl{

        private final Writer writer = new OutputStreamWriter(System.out);
        
        protected Writer getWriter() {
            return writer;
        }

        public void flush() throws IOException {
            writer.flush();
        }

        /**
         * Left empty so System.out stays open.
         */
        public void close() throws IOException {
            //can't actually close system out
        }
    }

    /**
     * Inside FileLogger this nested enum hides the package-level FileType enum.
     */
    private enum FileType{
        NORMAL,
        DATESTAMPED,
    }

    public static class LogFile {
        private static List<LogFile> logFiles = new ArrayList<LogFile>();
        private String filename;
        private FileType type;

        private LogFile(String filename, FileType type) {
            this.filename = filename;
            this.type = type;
            logFiles.add(this);
        }

        private String getFilename() {
            return filename;
        }

        private FileType getType() {
            return type;
        }
    }

    /**
     * Remove expired log files
     */
    private static final TimedEvent logExpirationEvent = new TimedEvent(){
        public String getName() {
            return "Delete expired log files";
        }

        // The limit comes from the product config, with 16 weeks as the default.
        public void run() {
            // The maximum age of log files in weeks
            int maxAgeInWeeks = CJProduct.getSecuredIntProperty("product.config.max.log.weeks", 16);
            try {
                final Calendar cutoffCal = Calendar.getInstance();
                adjustToWeekStart(cutoffCal);
                // Example: with 16 weeks, the folder exactly 16 weeks back equals the cutoff and
                // is kept, while 17 weeks back is before it and is deleted.
                cutoffCal.add(Calendar.WEEK_OF_YEAR, -maxAgeInWeeks);

                // Any dir matching this expression is a date string in the format yyyy-mm-dd
                final Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$", Pattern.CASE_INSENSITIVE);

                // Only folders whose names are exactly four, two and two digits joined by dashes
                // are read as dates.
                File[] files = CJProduct.getLogsDir().listFiles();
                for(File file : files){
                    if(file.isDirectory()){
                        final Matcher matcher = pattern.matcher(file.getName());
                        if(matcher.matches()){
                            // Could be a log directory
                            try {
                                int year = Integer.parseInt(matcher.group(1));
                                int month = Integer.parseInt(matcher.group(2));
                                int day = Integer.parseInt(matcher.group(3));
                                Calendar dirCal = Calendar.getInstance();
                                dirCal.clear();
                                dirCal.set(year, month - 1, day); //month is 0 based. always
                                if(dirCal.before(cutoffCal)){
                                    // Delete this directory
                                    FileHelper.deleteDirectory(file);
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reached even after a failure, because the outer catch swallows it, so the cleanup
            // keeps running once a day.
            rescheduleInDays(1);
        }
    };
}
