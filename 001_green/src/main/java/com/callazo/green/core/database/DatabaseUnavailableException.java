/*
 * A DatabaseException subclass whose message always reports an unavailable database.
 */
package com.callazo.green.core.database;

public class DatabaseUnavailableException extends DatabaseException {
 public DatabaseUnavailableException() {
  super("database unavailable");
 }
}
