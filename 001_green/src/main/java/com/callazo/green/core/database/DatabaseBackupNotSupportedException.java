/*
 * A DatabaseException subtype that only passes its message to the superclass.
 */
package com.callazo.green.core.database;

public class DatabaseBackupNotSupportedException extends DatabaseException
{
	public DatabaseBackupNotSupportedException(String msg) {
		super(msg);
	}
}
