package com.callazo.green.update.manifest;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Listed directories are deleted before the update's files are written.
 */
public interface CleanFirstManifest extends Manifest {
    /**
     * Returns a read-only list of all of the directories specified in this Manifest
     * that are deleted before the update is applied.
     * @return a read-only list of all of the directories specified in this Manifest
     * that are deleted before the update is applied.
     */
    @NotNull
    List<String> getDirectoriesToDelete();
}
