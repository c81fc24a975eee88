/*
 * Pairs each vendor with a display name and the SupportedVersions entry listing the SAL versions
 * it can read, and finds a vendor by that name ignoring case.
 */
package com.callazo.salamander.foundation.types;

import com.callazo.salamander.foundation.types.identifier.SupportedVersions;

/**
 * Maintains a list of vendors and the Sal versions each of them supports.
 */
public enum Vendor {

    ALC("alc", SupportedVersions.ALC), 
    Carrier("carrier", SupportedVersions.Carrier), 
    Advante3ch("advante3ch", SupportedVersions.Advante3ch), 
    /**
     * getSupportedVersions on UNKNOWN returns null.
     */
    UNKNOWN("", null);

    private String displayName;
    private SupportedVersions supportedVersions;

    private Vendor(String displayName, SupportedVersions supportedVersions) {
        this.displayName = displayName;
        this.supportedVersions = supportedVersions;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SupportedVersions getSupportedVersions() {
        return supportedVersions;
    }

    /**
     * Checks each constant in declaration order and returns the first match, e.g. "ALC" gives ALC;
     * with no match or a null name it returns null, not UNKNOWN.
     */
    public static Vendor getVendorFromName(String vendorName) {
        Vendor[] vendors = Vendor.values();
        for (Vendor vendor : vendors) {
            if (vendor.getDisplayName().equalsIgnoreCase(vendorName)) {
                return vendor;
            }
        }
        return null;
    }
}
