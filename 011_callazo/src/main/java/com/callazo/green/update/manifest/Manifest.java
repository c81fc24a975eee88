package com.callazo.green.update.manifest;

import com.callazo.green.update.UpdateType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An object that reflects Manifest information for an update.
 *
 */
public interface Manifest {
    /**
     * Highest manifest format version known here; compare it with getVersion().
     */
    int LATEST_VERSION = 2;

    /**
     * The type of this manifest.
     * @return the Update type of this manifest.
     */
    @NotNull
    UpdateType getType();

    /**
     * Setters exist so createNewManifest results can be filled in before being written.
     */
    void setType(@NotNull UpdateType type);

    /**
     * Returns the manifest version.
     * @return the manifest version.
     */
    int getVersion();

    /**
     * Returns the create date associated with this update.
     * @return the create date associated with this update.
     */
    @NotNull
    Date getCreatedDate();

    void setCreatedDate(@NotNull Date createdDate);

    /**
     * Returns the notes associated with this update.
     * @return the notes associated with this update.
     */
    @NotNull
    String getNotes();

    void setNotes(@NotNull String notes);

    @NotNull
    String getFileName();

    void setFileName(@NotNull String fileName);

    /**
     * Returns the build versions supported by this update.
     * @return the build versions supported by this update.
     */
    @NotNull
    List<String> getBuildsSupported();

    /**
     * Entries are matched against CJProduct.getBuildVersion() in SystemUpdater.canApply.
     */
    void setBuildsSupported(@NotNull List<String> buildsSupported);

    /**
     * Returns true if and only if the given build is supported by this manifest.
     * @param build the buld against which this manifest is being tested.
     * @return true if and only if the given build is supported by this manifest.
     */
    boolean isBuildSupported(@NotNull String build);

    @NotNull
    List<String> getDistInstallPairsSupported();

    /**
     * Matched against CJProduct.getDistInstallPair(); a false result is reported to the user as an
     * update for a different product.
     */
    boolean isDistInstallPairSupported(String distInstallPair);

    void setDistInstallPairsSupported(@NotNull List<String> distInstallPairs);

    /**
     * Performs this manifest's update; takes no arguments and returns nothing.
     */
    public void applyUpdate();
}
