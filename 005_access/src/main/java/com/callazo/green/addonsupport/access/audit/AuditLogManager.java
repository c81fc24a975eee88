package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A AuditLogManager allows for an audit log entry to be added with an associated category.
 *
 */
public interface AuditLogManager
{
    /**
     * Adds a system audit log entry after the Action completes. The current user is used
     * for the Audit Log Entry, and the category is null.
     *
     * This override should be used only if no details for the log entry exist beyond the message.
     *
     * @param target The Location of the add-on item this log entry is in reference to, or null if none.
     * @param message The brief message for the Audit Log Entry.
     */
    void addEntry(@Nullable Location target, @NotNull String message);

    /**
     * Adds a system audit log entry after the Action completes. The current user is used
     * for the Audit Log Entry, and the category is null.
     *
     * This override is used if details exist beyond the message.
     *
     * @param target The Location of the add-on item this log entry is in reference to, or null if none.
     * @param message The brief message for the Audit Log Entry.
     * @param details The detailed messages for the Audit Log Entry.
     */
    void addEntry(@Nullable Location target, @NotNull String message, @Nullable List<String> details);

    /**
     * Adds an audit log entry after the Action completes. The current user is used as the
     * owner for the Audit Log Entry.
     *
     * This override is to be used to categorize audit log entries for filtering purposes in the e3 UI.
     *
     * @param target The Location of the add-on item this log entry is in reference to, or null if none.
     * @param message The brief message for the Audit Log Entry.
     * @param details The detailed messages for the Audit Log Entry.
     * @param category The category for this log entry, or null to use the default category.
     */
    void addEntry(@Nullable Location target, @NotNull String message, @Nullable List<String> details, @Nullable String category);
}
