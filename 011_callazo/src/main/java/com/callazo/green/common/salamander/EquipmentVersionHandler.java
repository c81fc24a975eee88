/*
 * Splits a version string at its last dot into a major part and a minor part, and orders versions
 * numerically. compareTo first compares the major parts one dot segment at a time through
 * compareMajor, then the minor parts as whole integers. Segments must therefore be digits, or
 * parsing throws NumberFormatException.
 */
package com.callazo.green.common.salamander;

public class EquipmentVersionHandler
    implements Comparable
{
    public static final String VERSION_SEPARATOR = ".";

    String majorVersion;
    String minorVersion;

    public EquipmentVersionHandler(String fullVersion)
    {
        // Splits at the last dot, so "2.1.7" gives major "2.1" and minor "7"; "5" has no dot and
        // gives major "" and minor "5". fullVersion must be non-null.
        if (fullVersion.contains(VERSION_SEPARATOR)) {
            majorVersion = fullVersion.substring(0, fullVersion.lastIndexOf(VERSION_SEPARATOR));
            minorVersion = fullVersion.substring(fullVersion.lastIndexOf(VERSION_SEPARATOR)+1);
        }
        else {
            majorVersion = "";
            minorVersion = fullVersion;
        }
    }

    public EquipmentVersionHandler(String majorVersion, String minorVersion)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public String getMajorVersion()
    {
        return majorVersion;
    }

    public String getMinorVersion()
    {
        return minorVersion;
    }

    public String getFullVersion()
    {
        // Always rejoins the parts with a dot, so a handler built from "5" reports ".5".
        return majorVersion +
               VERSION_SEPARATOR +
               minorVersion;
    }

    public int compareTo(Object o)
    {

        EquipmentVersionHandler versionHandler;

        try {
            versionHandler = (EquipmentVersionHandler) o;
        }
        catch (ClassCastException e)
        {
            // An argument of any other type ranks this handler higher instead of throwing.
            return 1;
        }

        // Major parts compare segment by segment as integers, so "1.10" ranks above "1.2".
        int majorComparison = compareMajor(majorVersion, versionHandler.getMajorVersion());
        // Major version test take precedence
        if (majorComparison != 0)
            return majorComparison;
        // Major versions are equal...

        int thisMinorVersion = Integer.parseInt(minorVersion);
        // Minor parts are parsed whole, so "07" equals "7", and a minor part such as "7b" throws
        // NumberFormatException.
        int argMinorVersion = Integer.parseInt(versionHandler.getMinorVersion());
        if (thisMinorVersion > argMinorVersion)
            return 1;
        else if (thisMinorVersion < argMinorVersion)
            return -1;
        // Minor versions are equal...

        // Versions are equal
        return 0;
    }

    /**
     * Compares up to the longer segment count; missing or blank segments count as 0, so "2" equals
     * "2.0" and "2" is below "2.0.1" at the third segment (0 against 1).
     */
    private static int compareMajor(String a, String b)
    {
        String[] aParts = a.isEmpty() ? new String[0] : a.split("\\.");
        String[] bParts = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            // Segments are trimmed before parsing, so " 3" counts as 3.
            int aPart = (i < aParts.length && !aParts[i].trim().isEmpty()) ? Integer.parseInt(aParts[i].trim()) : 0;
            int bPart = (i < bParts.length && !bParts[i].trim().isEmpty()) ? Integer.parseInt(bParts[i].trim()) : 0;
            if (aPart != bPart)
                return aPart > bPart ? 1 : -1;
        }
        return 0;
    }
}
