/*
 * Holds a record's version both as a long and as a string. Each form is set on its own, and
 * nothing here keeps the two consistent with each other.
 */
package com.callazo.green.update.entries;

/**
 * Stores information about applying service or lang pack patches.
 *
 */
public class VersionBasedUpdateInfoImpl extends UpdateInfoAbstract implements VersionBasedUpdateInfo
{

    long versionLong;
    String versionString;

    public void setVersionLong(long versionLong)
    {
        this.versionLong = versionLong;
    }

    public void setVersionString(String versionString)
    {
        this.versionString = versionString;
    }


    public long getVersionAsLong()
    {
        return versionLong;  
    }

    public String getVersion()
    {
        return versionString;
    }


}
