package com.callazo.green.common;

/**
 * This class handles the parsing and comparison of our application versions. A string is passed to the
 * Constructor and then parsed into concrete fields: the major version number and the build number.
 */
public class BuilderVersion {
    /**
     * Major version number, made of the first two fields of the version string.
     */
    private float majorVersion = 0;

    /**
     * Our specific build number between versions.
     */
    private int buildNumber = 0;

    /**
     * The string representation of this version, showing only the major version number and the build number.
     */
    private String completeVersion = "";

    /**
     * Zero when the string was null or had no dot.
     */
    public float getMajorVersionNumber() {
        return majorVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getCompleteVersion() {
        return completeVersion;
    }

    /**
     * Constructor to parse a version string, such as "9.023.001".
     *
     * @param versionString the version string (such as 9.023.001)
     */
    public BuilderVersion(String versionString) {
        if (versionString == null) {
            return;
        }
        String majorVersion = "";
        String buildNumber = "";
        //get first decimal position
        int firstDecimal = versionString.indexOf('.');
        if (firstDecimal < 0) {
            return;
        }

        //get major version number
        majorVersion = versionString.substring(0, firstDecimal);
        //find second decimal position

        int secondDecimal = versionString.indexOf('.', firstDecimal + 1);
        // Appends the dot and the second field, e.g. "9.023.001" gives "9.023".
        if (secondDecimal > firstDecimal) {

            majorVersion = majorVersion + versionString.substring(firstDecimal, secondDecimal);
        } else {
            // Only reachable when no second dot exists, so the rest of the string, including the
            // dot, is appended.
            majorVersion = majorVersion + versionString.substring(firstDecimal);
        }

        if (secondDecimal == -1) {
            // A string with only one dot gets build number zero.
            buildNumber = "000";
        } else {
            int thirdDecimal = versionString.indexOf('.', secondDecimal + 1);
            if (thirdDecimal > secondDecimal) {
                buildNumber = versionString.substring(secondDecimal + 1, thirdDecimal);
            } else if (thirdDecimal == -1) {
                buildNumber = versionString.substring(secondDecimal + 1);
            } else {
                // Unreachable in practice, since indexOf returns either -1 or a position after the
                // start index.
                buildNumber = "000";
            }
        }
        try {
            this.majorVersion = Float.parseFloat(majorVersion);
        } catch (NumberFormatException nfe) {
            // When the major part will not parse as a number, its fractional part is replaced with
            // ".001". A major part without a dot makes substring throw here.
            String newMajorVersion = majorVersion.substring(0, majorVersion.indexOf('.'));
            newMajorVersion = newMajorVersion + ".001";
            this.majorVersion = Float.parseFloat(newMajorVersion);
        }

        // Non-numeric build fields throw NumberFormatException out of the constructor.
        this.buildNumber = Integer.parseInt(buildNumber);
        // Keeps the textual fields as written, e.g. "9.023.001" gives "9.023.001", not the parsed
        // float.
        this.completeVersion = majorVersion + '.' + buildNumber;
    }

    /**
     * True only for a higher major version, or an equal major version with a higher build; equal
     * versions return false.
     */
    public boolean isGreaterThan(BuilderVersion compareVersion) {
        if (this.majorVersion == compareVersion.getMajorVersionNumber()) {
            if (this.buildNumber > compareVersion.getBuildNumber()) {
                return true;
            }
        }
        if (this.majorVersion > compareVersion.getMajorVersionNumber()) {
            return true;
        } else {
            return false;
        }
    }
}
