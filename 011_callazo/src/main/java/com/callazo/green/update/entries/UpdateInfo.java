/*
 * Read-only details of an applied update; unlike Manifest, both dates are plain strings.
 */
package com.callazo.green.update.entries;

import org.jetbrains.annotations.NotNull;

public interface UpdateInfo {
    public @NotNull
    String getCreatedDate();

    public @NotNull
    String getDateApplied();

    public @NotNull
    String getNotes();

    public @NotNull
    String getFileName();
}
