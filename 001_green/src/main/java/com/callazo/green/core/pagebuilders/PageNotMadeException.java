package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * Checked exception carrying a reason, with an optional cause.
 */
public class PageNotMadeException extends CJException {   
	/**
	 * Creates a new {@link PageNotMadeException}
	 * 
	 * @param reason Description of why the page could not be made
	 */
	public PageNotMadeException(String reason) {
		super(reason);
	}

	/**
	 * Creates a new {@link PageNotMadeException}
	 * 
	 * @param reason Description of why the page could not be made
	 * @param cause The exception that caused this to be thrown.
	 */
	public PageNotMadeException(String reason, Throwable cause) {
		super(reason,cause);
	}
}
