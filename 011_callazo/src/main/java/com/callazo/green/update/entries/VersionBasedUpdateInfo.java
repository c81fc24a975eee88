package com.callazo.green.update.entries;

/**
 * The long form of the version allows numeric ordering, which the String form does not.
 */
public interface VersionBasedUpdateInfo extends UpdateInfo {
    long getVersionAsLong();

    /**
     * Returns the version of the applied update.
     * @return the version of the applied update.
     */
    String getVersion();

}
