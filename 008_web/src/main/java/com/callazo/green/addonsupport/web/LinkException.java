package com.callazo.green.addonsupport.web;

/**
 * Thrown when a link to a page of the web UI cannot be built (unknown location, bad path ...).
 */
public class LinkException extends Exception
{
	public LinkException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public LinkException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
