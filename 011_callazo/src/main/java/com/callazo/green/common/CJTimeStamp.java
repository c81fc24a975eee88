/*
 * Holds a point in time as a separate date part and time part, and converts it to and from
 * java.util.Date, Calendar, and ASN and Julian encodings by handing each field set to its own
 * content object. Instances are built from a Date, a Calendar or explicit parts, and fromASN and
 * fromJulian overwrite the parts in place. getDate only gives a Date when no wildcard field is set
 * and the date is specific. The static helpers read the current time in another zone, or turn GMT
 * clock fields into Date or millisecond values.
 */
package com.callazo.green.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CJTimeStamp {
    private static final CJTrace trace = new CJTrace(CJTimeStamp.class);
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the long literals keep the product in long arithmetic.
     */
    public static final long MILLIS_IN_A_DAY = 24L * 60L * 60L * 1000L;

    private CJDateContent dc;
    private CJTimeContent tc;

    public CJTimeStamp() {
        dc = new CJDateContent();
        tc = new CJTimeContent();
    }

    public CJTimeStamp(CJDateContent dc, CJTimeContent tc) {
        this.dc = dc;
        this.tc = tc;
    }

    public CJTimeStamp(Date date) {
        if (date != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            dc = new CJDateContent(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    CJDateContent.getCompatibleDayOfWeek(cal));

            // The time part stores hundredths of a second, so milliseconds are divided by 10 and
            // truncated, for example 457 ms becomes 45.
            tc = new CJTimeContent(cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    cal.get(Calendar.MILLISECOND) / 10);
        } else {
            dc = new CJDateContent();
            tc = new CJTimeContent();
        }
    }

    public CJTimeStamp(Calendar cal) {
        dc = CJDateContent.fromCalendar(cal);
        tc = CJTimeContent.fromCalendar(cal);
    }

    public void fromASN(byte[] date, byte[] time) {
        dc.fromASN(date);
        tc.fromASN(time);
    }

    public void fromJulian(int date, int time) {
        tc.fromJulian(time);
        dc.fromJulian(date);
    }

    public CJDateContent getDateContent() {
        return dc;
    }

    public CJTimeContent getTimeContent() {
        return tc;
    }

    /**
     * Returns null when either part is missing, when the time has a wildcard field, or when the
     * date is not a specific day, because none of these can be mapped to one instant.
     */
    public Date getDate() {
        if (dc == null || tc == null)
            return null;
        if (tc.hasANYField())
            return null;
        if (!dc.isSpecificDate())
            return null;

        Calendar cal = new GregorianCalendar(dc.year,
                dc.month - 1,
                dc.day,
                tc.hour,
                tc.minute,
                tc.second);

        // A zero hundredths value keeps the constructor's zero milliseconds; 45 hundredths becomes
        // 450 ms.
        if (tc.hundred > 0)
            cal.set(GregorianCalendar.MILLISECOND, tc.hundred * 10);

        return cal.getTime();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (dc != null)
            buf.append(dc.toString());
        if (tc != null)
            buf.append(" " + tc.toString());

        return buf.toString();
    }

    public int getTimeAsJulian() {
        // The time's Julian form also takes the date's day of week, so the date part must be set
        // before this is called.
        return tc.toJulian(dc.dayOfWeek);
    }

    public int getDateAsJulian() {
        return dc.toJulian();
    }

    public byte[] getTimeAsASN() {
        return tc.toASN();
    }

    public byte[] getDateAsASN() {
        return dc.toASN();
    }

    /**
     * True when either the time part or the date part holds a wildcard field.
     */
    public boolean hasANYFields() {
        if (!tc.hasANYField()) {
            if (!dc.hasANYField()) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(Object thatObject) {
        CJTimeStamp that = (CJTimeStamp) thatObject;
        return this.tc.equals(that.tc) && this.dc.equals(that.dc);
    }

    public static CJTimeStamp getDateAtTimeZone(TimeZone tz) {
        Date now = new Date(CJIO.currentTimeMillis());  // generally 'now' is in the server timezone by default.
        if (tz == null || TimeZone.getDefault().hasSameRules(tz))   // no other timezone? OK we'll just use 'now'.
            return new CJTimeStamp(now);

        // now we have a timezone object, convert 'now' to that timezone
        Calendar tzCal = new GregorianCalendar(tz);
        tzCal.setTime(now);
        // The Calendar constructor reads fields from tzCal, so the stored date and time are the
        // clock values in tz rather than in the server zone.
        CJTimeStamp timestamp = new CJTimeStamp(tzCal);
        if (CJTimeStamp.trace.on) trace.info("Time at timezone: " + tz.getID() + " = (" + timestamp.dc.month + "/" + timestamp.dc.day + "/" + timestamp.dc.year + "/" + timestamp.dc.dayOfWeek + " " + timestamp.tc.hour + "-" + timestamp.tc.minute  + "-" + timestamp.tc.second + ")");
        return timestamp;
    }

    /**
     * Takes the date's wall-clock fields in the default zone and reads them as GMT, dropping
     * milliseconds; for example, 10:00:30 local gives the millis for 10:00:30 GMT.
     */
    public static long getMillisAtGmt(Date date) {
        // Represent the given date in terms of GMT.
        // Start with its fields in terms of server timezone...
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        CJTimeStamp ts = new CJTimeStamp(date);
        cal.set(ts.getDateContent().year,
               (ts.getDateContent().month - 1),
               ts.getDateContent().day,
               ts.getTimeContent().hour,
               ts.getTimeContent().minute,
               ts.getTimeContent().second);

        // drop the sub-second part.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A string that is not a decimal long makes Long.parseLong throw NumberFormatException.
     */
    public static Date getDateAtGmt(String millis) {
        // Represent the given millis in terms of GMT.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(Long.parseLong(millis));

        return CJTimeStamp.getDateAtGmt(cal);
    }
    
    public static Date getDateAtGmt(long millis) throws CJException {
        return getDateAtGmt(Long.toString(millis));
    }
    
    /**
     * Writes the calendar's own clock fields, for example "1970/1/1 0:0:0" for millis 0 in GMT,
     * and parses them in the default zone, so the Date shows the GMT clock time in the default
     * zone. Milliseconds are lost.
     */
    public static Date getDateAtGmt(Calendar cal) {
        // Create a String representation of the specified calendar
        String dateStr =  Integer.toString(cal.get(Calendar.YEAR)) + "/" +
                          Integer.toString(cal.get(Calendar.MONTH )+1) +  "/" + 
                          Integer.toString(cal.get(Calendar.DAY_OF_MONTH)); 
        String timeStr = Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                         Integer.toString(cal.get(Calendar.MINUTE)) + ":" +
                         Integer.toString(cal.get(Calendar.SECOND)); 
        
        String dateTime = dateStr + " " + timeStr;
        
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return dateFormat.parse(dateTime);
        } catch (ParseException e) {
            if (trace.on) trace.error("Could not parse millis into GMT Date.  Returning date in default timezone.");
        }
        
        // Used only when parsing fails; it returns the calendar's real instant unchanged.
        return cal.getTime();
    }
}
