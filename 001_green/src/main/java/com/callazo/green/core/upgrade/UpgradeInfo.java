package com.callazo.green.core.upgrade;

/**
 * Contains information about an XML file in the upgrade package in the form of two strings.
 */
public class UpgradeInfo {
    /**
     * Defaults to "1.0" when the root element has no release attribute.
     */
    public String productVersion;    //!< corresponds to "release" attribute in database
    public String databaseVersion;   //!< corresponds to "version" attribute in database
}
