package com.callazo.green.common.trace;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.text.DateFormat;
import java.util.Date;

public class SystemOutTraceListener implements CJTrace.Listener
{
	// from CJTrace.Listener
	
	public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
	{
		if (isError)
			error(time, traceFor.getClassName(), msg, t);
		else
			info(time, traceFor.getClassName(), msg, t);
	}

	/**
	 * Handle an 'info' trace message. The default implementation dumps
	 * the message text on one line in the format:
	 *   INFO:(TIME) text
	 * In addition, if an exception is passed in, its stack trace is
	 * also shown. The TIME component is in the format obtained from
	 * <code>DateFormat.getTimeInstance</code>
	 * @param timestamp time of the trace
	 * @param source    the class name that generated it
	 * @param message   the message contents
	 * @param t         an exception, or null
	 */
	protected void info(Date timestamp, String source, String message, Throwable t)
	{
		// A new formatter per call avoids sharing a non-thread-safe DateFormat between tracing
		// threads.
		DateFormat df = DateFormat.getTimeInstance();
		// The source class name is not printed; only the time and message appear.
		System.out.println("INFO:(" + df.format(timestamp) + ") " + message);
		if (t != null)
			System.out.println("\t" + CJIO.traceToString(t));
	}

	/**
	 * Handle an 'error' trace message. The default implementation dumps
	 * the message text on one line to System.err in the format:
	 *   ERROR:(TIME) text
	 * In addition, if an exception is passed in, its stack trace is
	 * also shown. The TIME component is in the format obtained from
	 * <code>DateFormat.getTimeInstance</code>
	 * @param timestamp time of the trace
	 * @param source    the class name that generated it
	 * @param message   the message contents
	 * @param t         an exception, or null
	 */
	protected void error(Date timestamp, String source, String message, Throwable t)
	{
		DateFormat df = DateFormat.getTimeInstance();
		// Errors go to System.err while info goes to System.out, so the two may interleave out of
		// order when both streams are shown together.
		System.err.println("ERROR:(" + df.format(timestamp) + ") " + message);
		if (t != null)
			System.err.println("\t" + CJIO.traceToString(t));
	}
}
