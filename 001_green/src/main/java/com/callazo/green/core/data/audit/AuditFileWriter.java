/*
 * Appends audit entries to a configured log file and periodically renames that file aside as a
 * dated archive. getAuditFileLog reads the enable flag, file name and archive period from an audit
 * configuration node. The name and period go into static fields that all instances share, and a
 * single static timed event is scheduled for the next archive date. Every write reopens the file
 * in append mode under a static lock, and archiving takes the same lock before renaming, so an
 * entry is finished before a rename happens. Each archive run schedules its own next date, so the
 * cycle continues until stop unschedules it.
 */
package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AuditFileWriter extends AuditWriter implements IAuditLog
{
    private final static CJTrace trace = new CJTrace(AuditFileWriter.class);

    private static String logFileName;
    private static String archivePeriod;
    /**
     * Guards both appending and the archive rename. It is static because the file name and the
     * archiver are static too.
     */
    private static Object fileLock = new Object();
	/**
	 * One archiver serves the whole class. After archiving, it recomputes the next date from the
	 * present moment, so a late run still lands on the next boundary.
	 */
	private static TimedEvent auditFileArchiver = new TimedEvent()
	{
		public void run()
		{
            if (trace.general) trace.info("Requesting file audit log archiving.. current time is: " + CJIO.currentDate());
            execFileArchive();
		    Calendar calInstance = Calendar.getInstance();
		    reschedule(getNextArchiveDate(calInstance));
		}

		@Override
		public String getName()
		{
			return "Audit file archive";
		}
	};

    public void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException
    {
        synchronized (fileLock)
        {
            // A fresh writer is opened and closed for each entry, so nothing stays open between
            // entries. After the archiver renames the file, the next write creates a new one.
            PrintWriter logWriter = null;
            try
            {
                File logFile = getLogFile();
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true))) ;
                super.writeToConsumer(logWriter, dateStamp, operator, fullPath, displayName, contd, summary, changeDetails, changeReason);
            }
            catch (IOException e)
            {
                // Failure to create the directory or to open the file reaches the caller as an
                // AuditLogException; finally still closes the writer if it was created.
                String msg = "Unable to open audit log file \"" + logFileName + "\" :" + e.getMessage();
                if (trace.general) trace.error(msg, e);
                throw new AuditLogException(msg + e.getMessage());
            }
            finally
            {
                if (logWriter != null) logWriter.close();
            }
        }

    }

    /**
     * Can also be called directly. It returns quietly when the log file does not exist yet, since
     * there is nothing to archive.
     */
    public static void execFileArchive()
    {
        File auditLogFile = null;
        try
        {
            auditLogFile = getLogFile();
        }
        catch (IOException e)
        {
           String msg = "Error archiving the audit log file :";
           if (trace.general) trace.error(msg, e);
           ErrorManager.logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
           return;
        }
        if (!auditLogFile.exists()) return;

        DateFormat  df = new SimpleDateFormat("yyyy-MM-dd");
        // The stamp is the date 24 hours before now, because scheduled runs fire at midnight, when
        // the file holds the previous day's entries.
        String currentDateString = df.format(new Date(CJIO.currentTimeMillis() - (1000*24*60*60)));
        String fileName = auditLogFile.getName(),ext="";
        // Splits at the last dot: "audit.log" gives the name "audit" and the extension ".log". A
        // name without a dot keeps an empty extension.
        int index = fileName.lastIndexOf('.');
        if (index != -1)
        {
            ext = fileName.substring(index,fileName.length());
            fileName = fileName.substring(0,index);
        }
        synchronized(fileLock)
        {
            // The first archive is audit_YYYY-MM-DD.log. If that exists, the loop tries _1, then
            // _2, until it finds a free name, so no archive is overwritten.
            String archiveFileName = fileName +"_"+currentDateString + ext;
            File archiveFile = new File(auditLogFile.getParentFile(),archiveFileName);
            if (archiveFile.exists())
            {
                int i = 1;
                while(archiveFile.exists())
                {
                    archiveFileName = fileName +"_"+currentDateString+"_"+(i++) + ext;
                    archiveFile = new File(auditLogFile.getParentFile(),archiveFileName);
                }
            }

            // A failed rename leaves the live file in place and only logs an error. A successful
            // rename records the archive name through AuditLog.
            if (!auditLogFile.renameTo(archiveFile))
            {
                String msg = "Error archiving the audit log file";
                if (trace.general) trace.error(msg);
                ErrorManager.logError(ErrorNumber.UNKNOWN, msg);
            }
            else AuditLog.logComment(null,null, "Archived audit log file to " + archiveFileName, "");
        }
    }

    /**
     * Resolves logFileName, which initialize must have set first. "audit.log" lands directly in
     * the system directory, a relative "logs/audit.log" becomes that directory's logs subfolder,
     * and an absolute path keeps its own directory. Missing directories are created, and failure
     * to create them raises IOException.
     */
    private static File getLogFile() throws IOException
    {
        File auditDir = Core.getSystemDirectory();
        File logFile = new File(logFileName);
        String logName = logFile.getName();
        String logFilePath = logFile.getPath();
        int index = logFilePath.lastIndexOf(System.getProperty("file.separator"));
        if (index != -1 )
        {
            if (logFile.isAbsolute())
                auditDir = logFile.getParentFile();
            else
            {
                String fileDir = Core.getSystemDirectory().getAbsolutePath() + System.getProperty("file.separator") + logFilePath.substring(0,index);
                auditDir = new File(fileDir);
            }
            if (!auditDir.exists())
            {
                if (!auditDir.mkdirs()) // create the directory if it is not there.
                    throw new IOException("Unable to create audit log directory :" + auditDir.getAbsolutePath());
            }
        }

        return new File(auditDir,logName);
    }

    /**
     * The two try blocks separate the failures. A missing file name disables file auditing, while
     * a missing archive period only disables archiving, and writes still go to the named file.
     */
    private void initialize(CoreNode auditLogRoot)
    {
		try
		{
            logFileName = auditLogRoot.eval("auditlogfile/logfilename");

            if (trace.detail) trace.info("File auditing enabled. Auditing changes to " + logFileName );


            try
            {
                CoreNode archiveDaysNode = auditLogRoot.evalToNode("auditlogfile/archiveperiod");

                archivePeriod = archiveDaysNode.getValueString();

                Calendar calInstance = Calendar.getInstance();
                Date nextArchiveDate = getNextArchiveDate(calInstance);
                // A null date means the period is "never", so no archive event is scheduled.
                if (nextArchiveDate != null)
                {
                    auditFileArchiver.schedule(nextArchiveDate);

                    if (trace.detail) trace.info("Audit file archiving enabled. Next archive date :" + nextArchiveDate);
                }
           }
		    catch (CoreExpressionException e)
		    {
				String msg = "Unable to determine configuration parameters for archiving Audit File. Archiving is disabled.";
				if (trace.general) trace.error(msg, e);
				ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
		    }
		}
		catch (CoreExpressionException e)
		{
			String msg = "Unable to determine audit log file name. Auditing to file is disabled.";
			if (trace.general) trace.error(msg, e);
			ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
		}
    }

    /**
     * Returns null when file logging is disabled or its settings cannot be read, so callers must
     * handle a missing log. Configuration errors are reported as critical database-integrity
     * errors, not thrown.
     */
    public static IAuditLog getAuditFileLog(CoreNode auditRoot)
    {
        AuditFileWriter fileAuditLog = null;
        try
        {
            CoreBooleanNode fileLoggingEnabled = (CoreBooleanNode) auditRoot.evalToNode("auditlogfile/logenable");
            if (fileLoggingEnabled.getValue())
            {
                fileAuditLog = new AuditFileWriter();
                fileAuditLog.initialize(auditRoot);
            }
        }
        catch (CJException e)
        {
            String msg = "Unable to determine configuration parameters for auditing to file. Auditing to file is disabled.";
			if (trace.general) trace.error(msg, e);
			ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
        }
        return fileAuditLog;
    }

    /**
     * Because the archiver is static, this also stops archiving for every other instance.
     */
    public void stop()
    {
        auditFileArchiver.unschedule();
    }

    /**
     * Changes the passed calendar in place and reads the static archivePeriod, ignoring case. The
     * time is first moved to midnight, so "daily" gives the start of tomorrow.
     */
    static Date getNextArchiveDate(Calendar calInstance)
    {
        if (archivePeriod.equalsIgnoreCase("never")) return null;
        calInstance.set(Calendar.HOUR_OF_DAY,0);
        calInstance.set(Calendar.MINUTE,0);
        calInstance.set(Calendar.SECOND,0);
        if (trace.general) trace.info("Getting next archive date. Current date :" + calInstance.getTime());
        if (archivePeriod.equalsIgnoreCase("daily")) // archive every 24 hours
        {
            calInstance.add(Calendar.DAY_OF_YEAR,1);
        }
        else if (archivePeriod.equalsIgnoreCase("weekly")) // archive every 7 days
        {
            // archiving happens on mondays
            boolean startArchivalNextWeek = calInstance.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
            // On a Wednesday, this moves back to Monday of the same week and then adds one week,
            // giving next Monday at midnight.
            calInstance.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // move to monday of the current week
            if (startArchivalNextWeek)
            {// if current day is not sunday, then increase the week number by one.
                calInstance.add(Calendar.WEEK_OF_YEAR , 1);
            }
        }
        else if (archivePeriod.equalsIgnoreCase("monthly")) // archive every month
        {
            // On the 17th, the day becomes the 1st and one month is added, giving midnight on the
            // 1st of the following month.
            calInstance.set(Calendar.DAY_OF_MONTH,1);
            if (trace.general) trace.info("After setting Day of month to 1 :" +calInstance.getTime());
            calInstance.add(Calendar.MONTH,1);
        }
        // A period matching none of the values skips every branch and returns midnight at the
        // start of today.
        if (trace.general) trace.info("Next archive date :" + calInstance.getTime());
        return calInstance.getTime();
    }
}
