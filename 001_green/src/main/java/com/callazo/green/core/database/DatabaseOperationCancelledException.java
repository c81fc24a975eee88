/*
 * A DatabaseException subclass whose message always reports a cancelled operation.
 */
package com.callazo.green.core.database;

public class DatabaseOperationCancelledException extends DatabaseException {
  public DatabaseOperationCancelledException() {
    super("operation cancelled");
  }
}
