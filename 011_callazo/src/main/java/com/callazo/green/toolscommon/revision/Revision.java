/*
 * Records who made a revision, when, and with which build. The no-argument constructor captures
 * the local host name, the current time and the product build string, while the three-argument
 * constructor, used when reading saved history, takes them as given. equals and hashCode use the
 * same three fields, so they stay consistent, and toString renders the timestamp through one
 * shared formatter.
 */
package com.callazo.green.toolscommon.revision;

import com.callazo.green.common.CJProduct;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Revision
{
    /**
     * Shared by all instances; prints a 12-hour time with an AM/PM marker and a month abbreviation
     * in the default locale.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
    private String computerName;
    private Calendar calendarDate;
    private String version;

    public Revision() { init(); }

    public Revision(String computerName, Calendar calendarDate, String version)
    {
        this.computerName = computerName;
        this.calendarDate = calendarDate;
        this.version = version;
    }

    private void init()
    {
        computerName = getHostName();
        calendarDate = Calendar.getInstance();
        // Build version and description joined by one space.
        version = CJProduct.getBuildVersion() + " " + CJProduct.getBuildDescription();
    }

    public String getComputerName() { return computerName; }
    public void setComputerName(String computerName) { this.computerName = computerName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    /**
     * Returns the stored Calendar itself, so changes made by the caller alter this revision.
     */
    public Calendar getDate() { return calendarDate; }
    public void setDate(Calendar calendarDate) { this.calendarDate = calendarDate; }
    public void setDate(long dateMillis) {
        // Replaces the calendar rather than updating it, so a Calendar previously given to setDate
        // is left untouched; the new one uses the default zone.
        calendarDate = Calendar.getInstance();
        calendarDate.setTimeInMillis(dateMillis);
    }


    private static String getHostName()
    {
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            return localHost.getHostName();
        }
        catch(UnknownHostException uhe)
        {
            // Lookup failure still produces a name, so the no-argument constructor does not fail
            // for this reason.
            return "unknown";
        }
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof Revision)
        {
            final Revision that = (Revision) obj;
            final EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.computerName, that.computerName);
            // Calendar equality also compares zone and calendar settings, so the same instant held
            // in two zones is unequal.
            builder.append(this.calendarDate, that.calendarDate);
            builder.append(this.version, that.version);
            return builder.isEquals();
        }
        return false;
    }

    public int hashCode() {
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(computerName);
        builder.append(calendarDate);
        builder.append(version);
        return builder.toHashCode();
    }

    public String toString()
    {
        // A null or blank version is dropped: host1 with version 2.1 gives "... ( host1, v2.1 ) ",
        // and with an empty version just "... ( host1 ) ".
        return dateFormatter.format(calendarDate.getTime()) + " ( " + computerName +  ((version == null || version.trim().length() == 0)? "" : ", v"+version) +" ) " ;
    }
}
