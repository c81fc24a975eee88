/*
 * Adds a fixed label to trace messages and sends them to one shared CJTrace, checking its detail
 * or general flag first for detail and info messages.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJTrace;

public class TraceDelegate
{
	private final static CJTrace trace = new CJTrace(TraceDelegate.class);

	private String prepend;

	public TraceDelegate(String prepend)
	{
		this.prepend = prepend;
	}

	/**
	 * Unlike the other methods, this one passes errors on with no flag check.
	 */
	public void traceError(String errorDetail, Throwable e)
	{
		trace.error(prepend+": "+errorDetail, e);
	}

	public void traceDetail(String info)
	{
		if (trace.detail)
			trace.info(prepend+": "+info);
	}

	public void traceDetail(String info, Throwable e)
	{
		if (trace.detail)
			trace.info(prepend+": "+info, e);
	}
	
	/**
	 * With omitPrepend true, traceInfo("x", true) logs "x" instead of "label: x".
	 */
	public void traceInfo(String info, boolean omitPrepend)
	{
		if (trace.general)
		{
			if (omitPrepend)
				trace.info(info);
			else
				trace.info(prepend+": "+info);
		}
	}
}
