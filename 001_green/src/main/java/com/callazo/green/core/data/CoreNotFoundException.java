package com.callazo.green.core.data;

/**
 * Indicates a specific object was not found.
 *
 */
public class CoreNotFoundException extends CoreDatabaseException {
	/**
	 * Public constructors, unlike the node-modify exceptions, so callers outside the package may
	 * throw it.
	 */
	public CoreNotFoundException(String reason) {
		super(reason);
	}

	public CoreNotFoundException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
