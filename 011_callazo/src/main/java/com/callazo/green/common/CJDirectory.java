package com.callazo.green.common;

import java.io.File;

/**
 * This is a helper interface to access the directory structure of an installation of Core/Green.
 */

public interface CJDirectory
{

    /**
     * Returns the base directory.
     *
     * @return the File Object representing the base directory
     */
    public File getBaseDir();

    /**
     * Returns the addons directory.
     *
     * @return the File Object representing the addons directory
     */
    public File getAddonsDir();

    /**
     * Returns the log directory.
     *
     * @return the File Object representing the log directory
     */
    public File getLogsDir();

    /**
     * Returns the webroot directory.
     *
     * @return the File Object representing the webroot directory
     */
    public File getWebrootDir();

    /**
     * Returns the bin directory.
     *
     * @return the File Object representing the bin directory
     */

    public File getBinDir();

    /**
     * Returns the launchers directory.
     *
     * @return the File Object representing the launchers directory
     */
    public File getLaunchersDir();

    /**
     * Returns the launchers Configure directory.
     *
     * @return the File Object representing the launchers Configure directory
     */
    public File getLaunchConfigDir();

    /**
     * Returns the resources directory.
     *
     * @return the File Object representing the resources directory
     */
    public File getResourcesDir();

    /**
     * Returns the properties directory.
     *
     * @return the File Object representing the properties directory
     */
    public File getPropertiesDir();

    /**
     * Sets the properties directory.
     *
     * @param propertiesDir the File Object representing the properties directory
     */
    public void setPropertiesDir(File propertiesDir);


    /**
     * Returns the xmlfiles directory.
     * @return the File Object representing the xmlfiles directory
     */
    public File getXmlfilesDir();

    /**
     * Returns the langpacks directory.
     * @return the File Object representing the langpacks directory
     */
    public File getLangpacksDir();

    /**
     * Returns the extras directory.
     * @return the File Object representing the extras directory
     */
    public File getExtrasDir();

    /**
     * Returns the factory applications directory; as with the other getters, this interface does
     * not state whether the directory must exist.
     */
    public File getFactoryApplicationsDir();
    /**
     * Returns the diag directory.
     * @return the File Object representing the diag directory
     */
    public File getDiagDir();




}
