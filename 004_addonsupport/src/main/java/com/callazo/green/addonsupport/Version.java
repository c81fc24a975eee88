package com.callazo.green.addonsupport;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>Version</code> interface provides information about a particular
 * version.  Most api related versions are of this class.
 */
public interface Version {

    /**
     * The name of this version. Convenience for getClass().getName().
     *
     * @return getClass().getName()
     */
    @NotNull
    String getName();

    /**
     * Returns the top rank of the version. Divides compatible versions.
     *
     * @return top rank of the version
     */
    int getMajorVersionNumber();

    /**
     * Returns the middle rank of the version. Indicates compatible revision and update.
     *
     * @return middle rank of version
     */
    int getMinorVersionNumber();

    /**
     * Returns the update number of the version. Indicates some new features that should be compatible with older versions.
     *
     * @return update number of the version
     */
    int getUpdateVersionNumber();

    /**
     * Returns a full version string of Major.Minor.PointVersion
     *
     * @return the version strings
     */
    @NotNull
    String getVersionString();
}
