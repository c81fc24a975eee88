package com.callazo.green.comm;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The logging environment for the comm protocol.
 * 
 */


public class CommEnvironment {
	ILogConsumer logs;

	private static FileLogger flog = null;

	private static CommEnvironment me = new CommEnvironment();

	private static Date last = null;

	/**
	 * Pattern has day resolution, so two times format equal only on the same calendar day.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G");

	static {
		try {
			// Static fields initialise in order, so me already holds the default log consumer
			// here.
			flog = FileLogger.getLogger(FileLogger.COMM);
		} catch (IOException e) {
			me.logs.logError(ErrorNumber.UNKNOWN, "CommEnvironment: Failed to open 'comm.txt' error log");
		}
	}

	private CommEnvironment() {
		me = this;
		logs = new LogConsumerImpl();
	}

	/**
	 * Returns true when an error was already reported earlier the same day, false if none was;
	 * only logError records the report, so other messages leave the daily slot free.
	 */
	private static boolean log(String msg) {
		try {
			if (flog != null)
				flog.println(msg);
		} catch (Exception e) {
			me.logs.logError(ErrorNumber.UNKNOWN, "CommEnvironment: Failed to write to 'comm.txt' error log");
		}
		Date now = new Date(System.currentTimeMillis());
		if (last != null) {
			// last is only updated by logError on the first error of a new day.
			if (formatter.format(now).equals(formatter.format(last)))
				return true;
		}
		return false;
	}

	private static boolean log(int number, String msg) {
		return log(String.valueOf(number) + " " + msg);
	}

	/**
	 * Replaces the default log consumer; static logging before this goes to the default.
	 */
	public static void init(ILogConsumer logs) {
		me.logs = logs;
	}

	public static void close() {
		me.logs.closeFiles();
	}

	public static void logError(int errornumber, String msg) {
		/**
		 * Only log if not done today
		 */
		if (!log(errornumber, msg)) {
			last = new Date(System.currentTimeMillis());
			// Users get this one notice at most once a day, while every message still goes to the
			// file log.
			me.logs.logError(errornumber,
					"The system is experiencing communication difficulties. Please consult the log: comm.txt for details.");
		}
	}

	public static void logInfo(int errornumber, String msg) {
		log(errornumber, msg);
	}

	public static void writeBACnetDebugError(String msg, Throwable t) {
		log(msg);
		me.logs.writeBACnetDebugError(msg, t);
	}

	public static void writeCMnetDebugError(String msg, Throwable t) {
		log(msg);
		me.logs.writeCMnetDebugError(msg, t);
	}

	public static void writeCcnDebugError(String msg, Throwable t) {
		log(msg);
		me.logs.writeCcnDebugError(msg, t);
	}

	public static void fatalError(String msg) {
		log(msg);
		me.logs.fatalError(msg);
	}

}
