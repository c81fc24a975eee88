package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

/**
 * Base of the database layer's errors; JdbcBridge converts SQLExceptions into it.
 */
public class DatabaseException extends CJException {
    public DatabaseException(String msg) {
        super(msg);
    }

    /**
     * Keeps the SQLException or other failure as the cause.
     */
    public DatabaseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
