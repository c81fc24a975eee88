package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.util.Date;

/**
 * Store trace messages in a circular list, i.e. newest are retrieved in preference
 * to oldest.
 *
 */
public class ArrayStoreTraceListener implements CJTrace.Listener
{

	public static final int MESSAGE_TYPE_DEBUG_ALL = 0;
	public static final int MESSAGE_TYPE_DEBUG_INFO = 1;
	public static final int MESSAGE_TYPE_DEBUG_ERROR = 2;
    protected String errorSources[];
    protected String errorMessages[];
    protected Date errorTimestamps[];
    protected int errorIndex;
    protected String infoSources[];
    protected String infoMessages[];
    protected Date infoTimestamps[];
    protected int infoIndex;

	/**
	 * Create a listener with circular buffers of the given sizes.
	 *
	 */
	public ArrayStoreTraceListener(int errorSize, int infoSize)
	{
		errorSources = new String[errorSize];
		errorMessages = new String[errorSize];
		errorTimestamps = new Date[errorSize];
		errorIndex = 0;
		infoSources = new String[infoSize];
		infoMessages = new String[infoSize];
		infoTimestamps = new Date[infoSize];
		infoIndex = 0;
	}
	/**
	 * Returns up to count entries, newest first; after a break on an empty slot the rest of the
	 * array stays null.
	 */
	public String []getMessages(int type, int count)
	{
		String[] result = null;
		
		switch(type) {
		
		case MESSAGE_TYPE_DEBUG_ERROR:
			if(count>errorSources.length)
			{
				count = errorSources.length;
			}
			result = new String[count];
			synchronized(errorSources)
			{
				int j;
				
				for(int i=0; i<count; i++)
				{
					// Walks backwards from the last written slot, wrapping, e.g. with length 5 and
					// errorIndex 1 it reads slots 0, 4, 3, ...
					j = errorIndex-1-i;
					if(j<0)
					{
						j += errorSources.length;
					}
					// A null source marks a slot never written, which only happens before the
					// buffer first wraps.
					if(errorSources[j] == null)
					{
						break;
					}
					result[i] = errorTimestamps[j] + "|" + errorSources[j] + "|" + errorMessages[j];
				}
			}
			break;
		case MESSAGE_TYPE_DEBUG_INFO:
			if(count>infoSources.length)
			{
				count = infoSources.length;
			}
			result = new String[count];
			synchronized(infoSources)
			{
				int j;
				
				for(int i=0; i<count; i++)
				{
					j = infoIndex-1-i;
					if(j<0)
					{
						j += infoSources.length;
					}
					if(infoSources[j] == null)
					{
						break;
					}
					result[i] = infoTimestamps[j] + "|" + infoSources[j] + "|" + infoMessages[j];
				}
			}
			break;
			
		case MESSAGE_TYPE_DEBUG_ALL:
			
			// The all-types request is not merged; it returns a single fixed placeholder line.
			result = new String[1];
			result[0] = "That's too hard - whine, whine, whine";
			break;
		}
		return result;
	}

	// from CJTrace.Listener
	
	public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
	{
		if (isError)
			error(time, traceFor.getClassName(), msg, t);
		else
			info(time, traceFor.getClassName(), msg, t);
	}

	/**
	 * Handle an 'info' trace message by storing its timestamp, source and
	 * message in the info circular buffer. The exception is not stored.
	 * @param timestamp time of the trace
	 * @param source    the class name that generated it
	 * @param message   the message contents
	 * @param t         an exception, or null
	 */
	protected void info(Date timestamp, String source, String message, Throwable t)
	{
		// store info events to a circular buffer
		synchronized(infoSources) {
			// Once infoIndex wraps, each write overwrites the oldest entry, so only the last
			// infoSize messages are kept.
			infoTimestamps[infoIndex] = timestamp;
			infoSources[infoIndex] = source;
			infoMessages[infoIndex] = message;
			if((++infoIndex)>=infoSources.length)
			{
				infoIndex = 0;
			}
		}
	}

	/**
	 * Handle an 'error' trace message by storing its timestamp, source and
	 * message in the error circular buffer. The exception is not stored.
	 * @param timestamp time of the trace
	 * @param source    the class name that generated it
	 * @param message   the message contents
	 * @param t         an exception, or null
	 */
	protected void error(Date timestamp, String source, String message, Throwable t)
	{
		// store error events to a circular buffer
		synchronized(errorSources) {
			errorTimestamps[errorIndex] = timestamp;
			errorSources[errorIndex] = source;
			errorMessages[errorIndex] = message;
			if((++errorIndex)>=errorSources.length)
			{
				errorIndex = 0;
			}
		}
	}

}
