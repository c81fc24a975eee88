/*
 * Prints trace events to the console: handleTrace sends errors to standard error and the rest to
 * standard output. Each line starts with the level and local time, optionally followed by the last
 * two dotted parts of the source class name. Any throwable's stack trace is printed after it.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SystemOutTraceListener implements CJTrace.Listener
{
	/**
	 * When true, each line includes the shortened class name from getPackageClass.
	 */
	private boolean showPkgClass = false;
	
	public SystemOutTraceListener()
	{
	}

	public SystemOutTraceListener(boolean showPkgClass)
	{
		this.showPkgClass = showPkgClass;
	}
	
	public void handleTrace(CJTrace traceFor, java.util.Date time, boolean isError, String msg, Throwable t)
	{
		if (isError)
			error(time, traceFor.getClassName(), msg, t);
		else
			info(time, traceFor.getClassName(), msg, t);
	}

	protected void info(Date timestamp, String source, String message, Throwable t)
	{
		// A new time-only formatter in the default locale is made on every call.
		DateFormat df = DateFormat.getTimeInstance();
		if(showPkgClass)
			System.out.println("INFO:("+df.format(timestamp)+") "+getPackageClass(source)+" "+message);
		else
			System.out.println("INFO:("+df.format(timestamp)+") "+message);

		if (t != null)
			System.out.println("\t" + ExceptionUtils.getStackTrace(t));
	}

	protected void error(Date timestamp, String source, String message, Throwable t)
	{
		DateFormat df = DateFormat.getTimeInstance();
		if(showPkgClass)
			System.err.println("ERROR:("+df.format(timestamp)+") "+getPackageClass(source)+" "+message);
		else
			System.err.println("ERROR:("+df.format(timestamp)+") "+message);

		if (t != null)
			System.err.println("\t" + ExceptionUtils.getStackTrace(t));
	}
	
	private String getPackageClass(String fullyQualified)
	{
		// For example, "com.callazo.green.Foo" splits into four parts and yields "green.Foo"; a
		// name with no dot is returned whole.
		String[] ary = fullyQualified.split("\\.");
		if(ary.length > 1)
			return ary[ary.length-2]+"."+ary[ary.length-1];
		return ary[0];
	}
	
}
