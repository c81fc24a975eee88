package com.callazo.salamander.foundation.types.identifier;

/**
 * Each SupportedVersions enumeration identifies the Sal versions that are associated with that vendor.
 */
public enum SupportedVersions {
    /**
     * Each default version is the last and newest entry of its list.
     */
    ALC(new String[]{SupportedVersions.VERSION_5_5, SupportedVersions.VERSION_6_0}, SupportedVersions.VERSION_6_0),
    Carrier(new String[]{SupportedVersions.VERSION_4_2, SupportedVersions.VERSION_5_1, SupportedVersions.VERSION_6_0}, SupportedVersions.VERSION_6_0),
    Advante3ch(new String[]{SupportedVersions.VERSION_6_0}, SupportedVersions.VERSION_6_0);

    public static final String VERSION_4_2 = "4.2";
    public static final String VERSION_5_1 = "5.1";
    public static final String VERSION_5_5 = "5.5";
    public static final String VERSION_6_0 = "6.0";

    /**
     * Contains the Sal versions that this Vendor can read,
     * ordered from oldest to most recent.
     */
    private String[] versions;

    /**
     * The version selected by default for this vendor.
     */
    private String defaultVersion;

    private SupportedVersions(String[] versions, String defaultVersion) {
        this.versions = versions;
        this.defaultVersion = defaultVersion;
    }

    /**
     * Get the versions associated with this vendor
     * @return The versions associated with this vendor.
     */
    public String[] getVersions() {
        // Returns the backing array itself, so writing into it changes the versions seen by every
        // caller.
        return versions;
    }

    /**
     * Get the default version associated with this vendor.
     * @return  The default version associated with this vendor.
     */
    public String getDefaultVersion() {
        return defaultVersion;
    }

}
