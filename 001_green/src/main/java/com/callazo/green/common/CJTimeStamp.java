/*
 * Holds a date part and a time part, and converts a moment between Date, ASN byte arrays and
 * Julian integers by passing each form to the two parts. The Date constructor and getDate map
 * between the calendar's zero-based month and milliseconds and the stored one-based month and
 * hundredths of a second. getDateAtTimeZone builds the current moment from CJIO's clock as seen in
 * a given zone. The conversion and comparison methods dereference both parts, so those parts must
 * be non-null.
 */
package com.callazo.green.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CJTimeStamp
{
    private static final CJTrace trace = new CJTrace(CJTimeStamp.class); 

    private CJDateContent dc;
    private CJTimeContent tc;

    ///////////////
    // constructors
    ///////////////

    public CJTimeStamp()
    {
        dc = new CJDateContent();
        tc = new CJTimeContent();
    }

    /**
     * Keeps the given parts by reference, so later changes to them show through this stamp.
     */
    public CJTimeStamp(CJDateContent dc, CJTimeContent tc)
    {
        this.dc = dc;
        this.tc = tc;
    }

    public CJTimeStamp(Date date)
    {
        // A null date leaves the same default parts as the no-argument constructor.
        if (date != null)
        {
            final Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            // we map milliseconds to 1/100th of second
            dc = new CJDateContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), CJDateContent.getCompatibleDayOfWeek(cal));
            // Hundredths are truncated: 457 ms becomes 45, and getDate later turns that back into
            // 450 ms.
            tc = new CJTimeContent(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) / 10);
        }
        else
        {
            dc = new CJDateContent();
            tc = new CJTimeContent();
        }
    }

    ////////////
    // ASN data
    ////////////
    public void fromASN(final byte[] date, final byte[] time)
    {
        dc.fromASN(date);
        tc.fromASN(time);
    }

    ///////////////
    // Julian types
    ///////////////
    public void fromJulian(final int date, final int time)
    {
        // Passes each integer to its part; the time is decoded before the date.
        tc.fromJulian(time);
        dc.fromJulian(date);
    }

    // accessors for the internal date and time content
    public CJDateContent getDateContent() { return dc; }

    public CJTimeContent getTimeContent() { return tc; }

    /**
     * Convenience method to get a Date version of this date and time.
     * @return null if any of the date or time fields are ANY, or a Date otherwise
     */
    public Date getDate()
    {
        // Returns null when either part is missing or any field is the ANY wildcard.
        if (dc != null && tc != null && !hasANYFields())
        {
            // Stored months are one-based, so month 3 becomes Calendar index 2; the fields are
            // read in the default time zone.
            Calendar cal = new GregorianCalendar(dc.year, dc.month-1, dc.day, tc.hour, tc.minute, tc.second);
            if (tc.hundred > 0)
                cal.set(Calendar.MILLISECOND, tc.hundred*10);
            return cal.getTime();
        }
        else
            return null;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        if (dc != null)
            buf.append(dc.toString());
        if (tc != null)
            buf.append(" " + tc.toString());
        return buf.toString();
    }

    public int getTimeAsJulian()
    {
        // The time encoding takes the day of week from the date part, so both parts feed the
        // Julian time value.
        return tc.toJulian(dc.dayOfWeek);
    }

    public int getDateAsJulian()
    {
        return dc.toJulian();
    }

    public byte[] getTimeAsASN()
    {
        return tc.toASN();
    }

    public byte[] getDateAsASN()
    {
        return dc.toASN();
    }

    /**
     *  This is used for the "Any" or wildcard time setting
     * @return true if ANY date or time field set, false otherwise
     */
    public boolean hasANYFields()
    {
        if (tc.hasANYField() || dc.hasANYField())
            return true;
        else
            return false;
    }

    public boolean equals(Object thatObject)
    {
        final CJTimeStamp that = (CJTimeStamp) thatObject;
        // Equal only when both the time part and the date part are equal.
        return (tc.equals(that.tc) && dc.equals(that.dc));
    }

    /**
     * 24*60*60*1000 = 86,400,000; the trailing l makes the product a long.
     */
    public static final long MILLIS_IN_A_DAY = 24*60*60*1000l;
    public static CJTimeStamp getDateAtTimeZone(TimeZone tz)
    {
        Date now = new Date(CJIO.currentTimeMillis());
        
        // A null zone, or one whose rules match the default zone, takes the Date constructor path,
        // which reads fields in the default zone.
        if ((tz == null) || TimeZone.getDefault().hasSameRules(tz))
            return new CJTimeStamp(now);
        else
        {
            // Otherwise a calendar in the requested zone supplies the fields, so 12:00 UTC read in
            // a zone five hours behind gives 07:00.
            Calendar tzCal = new GregorianCalendar(tz);
            tzCal.setTime(now);

            // set the content from tzCal
            CJTimeStamp timestamp = new CJTimeStamp();

            timestamp.dc = CJDateContent.fromCalendar(tzCal);
            timestamp.tc = CJTimeContent.fromCalendar(tzCal);

            if (trace.on)
                trace.info("Time at timezone: " + tz.getID() + " = (" +
                        timestamp.dc.month + "/" + timestamp.dc.day + "/" + timestamp.dc.year + "/" + timestamp.dc.dayOfWeek + 
                        " " + timestamp.tc.hour + "-" + timestamp.tc.minute + "-" + timestamp.tc.second + ")");
            return timestamp;
        }
    }
}
