/*
 * Checked exception that carries a PermissionsError category, so callers can branch on
 * getPermissionError instead of parsing the message text.
 */
package com.callazo.green.common.foundation.permissions;

/**
 * Small exception to figure out the kind of permission error which occurred
 *
 */
public class PermissionsException extends Exception {
	public enum PermissionsError{
		AllSourceNotFromSameVendor,
		DownloadNotPermitted;
	}

	private PermissionsError permissionsError;
	
	public PermissionsException(PermissionsError permissionsError, String message) {
		super(message);
		this.permissionsError = permissionsError;
	}
	
	/**
	 * Chains implicitly to Exception(), so the detail message stays null.
	 */
	public PermissionsException(PermissionsError permissionsError) {
		this.permissionsError = permissionsError;
	}
	
	public PermissionsError getPermissionError(){
		return this.permissionsError;
	}
}
