package com.callazo.green.common;

/**
 * Exception class for timeout in thread synchronization.
 */
public class CJSyncTimeoutException extends CJException
{
	/**
	 * This constructor takes only a message and attaches no cause.
	 */
	public CJSyncTimeoutException(String s) {
		super(s);
	}
}
