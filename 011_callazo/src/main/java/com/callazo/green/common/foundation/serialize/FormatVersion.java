/*
 * Enumerates two archive format versions, each with a description key and a permissions flag. It
 * stores the chosen version's key string in Preferences under a vendor-specific key, and restores
 * it from there.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.CJProduct;

import java.util.prefs.Preferences;

public enum FormatVersion {
    WithPermissions("permissions.version.five-or-later", true),
    WithoutPermissions("permissions.version.four-and-earlier", false);

    public static final String DEFAULT_VERSION = "default.version." + CJProduct.getVendorKey();

    private boolean arePermissionsEnabled;
    private String descriptionKey;

    private FormatVersion(String descriptionKey, boolean arePermissionsEnabled) {
        this.descriptionKey = descriptionKey;
        this.arePermissionsEnabled = arePermissionsEnabled;
    }

    public String getKey() {
        return descriptionKey;
    }

    public boolean arePermissionsEnabled() {
        return arePermissionsEnabled;
    }

    public static void save(Preferences prefs, FormatVersion version) {
        prefs.put(DEFAULT_VERSION, version.descriptionKey);
    }

    public static FormatVersion restore(Preferences prefs) {
        // With no stored value, the default follows CJProduct.hasPermissions(); any stored key
        // other than the WithPermissions key, including unknown ones, restores WithoutPermissions.
        String descriptionKey = prefs.get(DEFAULT_VERSION,
                CJProduct.hasPermissions() ? WithPermissions.getKey() : WithoutPermissions.getKey());
        return WithPermissions.getKey().equals(descriptionKey) ? WithPermissions : WithoutPermissions;
    }

    /**
     * Unlike restore, this returns the caller's fallback for an unmatched key, including null.
     */
    public static FormatVersion getFromKey(String key, FormatVersion versionIfNotFound) {
        for (FormatVersion formatVersion : values()) {
            if (formatVersion.getKey().equals(key)) {
                return formatVersion;
            }
        }
        return versionIfNotFound;
    }
}
