package com.callazo.green.common.foundation.serialize.table;

/**
 * Reading delimited text into a table failed.
 */
public class ImportFailureException extends Exception {
    public ImportFailureException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the import as the cause.
     */
    public ImportFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
