/*
 * Lets objects stored in a user session react when that session closes.
 */
package com.callazo.green.core.ui;

public interface UserSessionScoped {
    /**
     * Skipped for page-scoped entries and for values that are Closeable.
     */
    public void userSessionClosed();
}
