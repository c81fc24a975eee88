/*
 * A database exception whose message always says another application modified the database
 * concurrently.
 */
package com.callazo.green.core.database;

public class DatabaseConcurrentModificationException extends DatabaseException {
 public DatabaseConcurrentModificationException() {
  super("Database was concurrently modified by another application");
 }
}
