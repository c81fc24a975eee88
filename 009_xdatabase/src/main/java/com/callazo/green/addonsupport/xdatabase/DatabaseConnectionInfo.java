package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connection settings of an external database, stored by URI through XDatabase.
 */
public interface DatabaseConnectionInfo {
    /** The JDBC URL of the database, e.g. jdbc:postgresql://localhost/addon or jdbc:hsqldb:file:/path/db. */
    @Nullable String getURL();
    /**
     * The getters return null until a value is set. The setters take no null, so a value can be
     * replaced but not cleared.
     */
    void setURL(@NotNull String url);

    @Nullable String getUser();
    void setUser(@NotNull String user);

    @Nullable String getPassword();
    void setPassword(@NotNull String password);

    /**
     * Runs the task in one transaction on this database: committed when it returns, rolled back
     * when it throws.
     */
    void update(@NotNull UpdateTask task) throws DatabaseException;

    /**
     * Runs the upgrade task (which may also change tables) in one transaction, rolled back and
     * reported as an UpgradeException when it fails.
     */
    void upgrade(@NotNull UpgradeTask task) throws UpgradeException;
}
