/*
 * Enumerates the known format versions, each tied to a float number, with lookups from a number or
 * a string and ordering checks.
 */
package com.callazo.green.common.foundation.permissions;

public enum Version {
    ONE_ZERO((float) 1),
    ONE_FIVE((float) 1.5),
    TWO_ZERO((float) 2.0);

    float versionNumber;

    Version(float versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * Matching uses exact float equality, so an unknown number such as 1.2 falls back to ONE_ZERO
     * instead of failing.
     */
    public static Version getVersion(float versionNumber) {
        for (Version version : Version.values()) {
            if (version.versionNumber == versionNumber) {
                return version;
            }
        }
        return ONE_ZERO;
    }

    /**
     * Any parse failure, including null or "abc", yields ONE_ZERO; for example "1.5" parses to
     * 1.5f and returns ONE_FIVE.
     */
    public static Version getVersion(String versionStr) {

        try {
            float versionNumber = Float.parseFloat(versionStr);
            return getVersion(versionNumber);

        } catch (Exception e) {
            return ONE_ZERO;
        }
    }

    public float getVersionNumber() {
        return versionNumber;
    }

    /**
     * Compares by number, so ONE_FIVE is this version or higher than ONE_ZERO and is earlier than
     * TWO_ZERO.
     */
    public boolean isThisVersionOrHigher(Version version) {
        return versionNumber >= version.getVersionNumber();
    }

    public boolean isEarlierVersion(Version version) {
        return versionNumber < version.getVersionNumber();
    }

    public String toString() {
        // Prints the float form, for example "1.0" for ONE_ZERO.
        return Float.toString(getVersionNumber());
    }
}
