package com.callazo.green.update;

import com.callazo.green.common.AppliedUpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The interface to the Cameo Update System. This system is responsible for keeping track
 * of which updates have been applied but also for the low-level details of applying updates
 * to the Cameo file system.
 */
public interface UpdateManager {
    /**
     * Entry names inside an update archive. The trailing slash marks a directory prefix.
     */
    String META_INF_ENTRY        = "META-INF/";
    String MANIFEST_ENTRY        = "META-INF/manifest.xml";
    String EMBEDDED_UPDATES_ENTRY= "META-INF/embedded_updates/";

    /**
     * Quick check used where the full applied-update list is not needed.
     */
    boolean haveAnyUpdatesBeenApplied();

    /**Returns a list of information objects representing updates
     * that have been applied to the system.
     *
     * See {@link #getUpdateInfo()}
     *
     * @return a list of {@link AppliedUpdateInfo} that represent each update that has been applied to the system.
     * @throws Exception in case of any problems reading in the list of applied updates.
     */
    @NotNull
    @Deprecated
    List<AppliedUpdateInfo> readUpdateInfo() throws Exception;

    /**
     * Replacement for readUpdateInfo, grouping applied updates so they can be filtered by
     * UpdateType.
     */
    @NotNull
    UpdateInfoCollection getUpdateInfo() throws Exception;

    /**
     * Returns true if and only if an update described by the give {@link Manifest} has
     * already been applied.
     * @param manifest a Manifest representing an application pack.
     * @return true if and only if an update described by the give {@link Manifest} has
     * already been applied.
     */
    boolean hasUpdateBeenApplied(@NotNull Manifest manifest);

    /**
     * Creates and returns a {@link Manifest} that represents the provided updateFile.
     *
     * @param updateFile a {@link File} obejct representing a Cameo update file.
     * @return a {@link Manifest} representing the given update.
     * @throws IOException if a problem was encountered reading the manifest.
     */
    @NotNull
    Manifest getTopManifestInUpdate(@NotNull File updateFile) throws IOException;

    /**
     * Creates a {@link Manifest} object from the given InputStream. The InputStream is
     * closed before the method returns.
     *
     * @param inputStream the InputStream from which to create the {@link Manifest}.
     * @return the {@link Manifest} that the stream contains.
     * @throws IOException if an I/O error is encountered while reading the manifest.
     */
    @NotNull
    Manifest readManifestAndClose(@NotNull InputStream inputStream) throws IOException;

    /**
     * Creates a new instance of Manifest.
     *
     * @return a new instance of Manifest.
     */
    @NotNull
    Manifest createNewManifest();

    /**
     * Returns whether staged updates were applied; the caller must handle false.
     */
    boolean applyPendingUpdates();
}
