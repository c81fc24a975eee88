package com.callazo.green.core.upgrade;

/**
 * Thrown when a system or its database cannot be upgraded to the current version.
 */
public class UpgradeException extends Exception {

	public UpgradeException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace stays available.
	 */
	public UpgradeException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
