package com.callazo.green.addonsupport;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for the version of CBX server.
 */
public interface ServerVersion {
    /**
     * Get the name of the vendor of this server.
     *
     * @return the vendor
     */
    @NotNull
    public String getVendor();

    /**
     * Get the version number of this server.
     *
     * @return the version number
     */
    @NotNull
    public String getVersionNumber();

    /**
     * Get the version string of this server. This presents similar information
     * to the version number, but is more descriptive.
     *
     * @return the version string
     */
    @NotNull
    public String getVersionString();

    /**
     * Get the build number of this server.
     *
     * @return the build number
     */
    @NotNull
    public String getBuildNumber();

    /**
     * Get the build description. This should uniquely identify the build.
     *
     * @return the build description
     */
    @NotNull
    public String getBuildDescription();

    /**
     * Get the build string of this server. This presents similar information
     * to the build number, but is more descriptive.
     *
     * @return the build string
     */
    @NotNull
    public String getBuildString();
}
