package com.callazo.green.addonsupport.xdatabase;

/**
 * Thrown when the database resources for an update cannot be had, or when SQL fails during it.
 */
public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    /**
     * Keeps the cause; JdbcDatabaseAccess passes the failing SQLException along with the statement
     * text.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
