package com.callazo.green.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A time of day in which any field may be ANY (255), as in a wildcard match.
 */
public class CJTimeContent
{
    // Specifies "ANY" of terms in the date/time mask.
    public static final int ANY = 255;

    // "*" is used in the string formatted date/time field to specify "ANY" part.

    public int hour;
    /**
     * Each field is either ANY or a plain value. For example, hour is 0 to 23 and hundred is
     * hundredths of a second.
     */
    public int minute;
    public int second;
    public int hundred;

    public CJTimeContent()
    {
        this.hundred = ANY;
        this.second = ANY;
        this.minute = ANY;
        this.hour = ANY;
    }

    public CJTimeContent( int hour, int minute, int second, int hundred )
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundred = hundred;
    }

    public static CJTimeContent fromCalendar( Calendar cal )
    {
        CJTimeContent t = new CJTimeContent();
        t.hour = cal.get( Calendar.HOUR_OF_DAY );
        t.minute = cal.get( Calendar.MINUTE );
        t.second = cal.get( Calendar.SECOND );
        // Hundredths are always zeroed here, and the calendar's milliseconds are dropped.
        t.hundred = 0;
        return t;
    }

        
    /**
     * Returns a Date object that is formed by combining this CJTimeContent with the current date from the system clock.
     * The date of the returned date object may be greater than the current date if the time of day specified by
     * this content has already passed.
     * @return formed Date object with given content and todays date
     */
    public Date getTimeRelativeToNow()
    {
        // Create a Calendar object with current time filled in.
        Calendar cal = Calendar.getInstance();
        if (hour != ANY)    cal.set(Calendar.HOUR_OF_DAY, hour);
        if (minute != ANY)  cal.set(Calendar.MINUTE, minute);
        if (second != ANY)  cal.set(Calendar.SECOND, second);
        // Converts hundredths to milliseconds, so 5 becomes 50 ms. An ANY field keeps the current
        // clock value.
        if (hundred != ANY)   cal.set(Calendar.MILLISECOND, hundred*10);

        // create a time object to compare with the current time
        Date calTime = cal.getTime();

        // the content time has already passed today, add one day
        if (calTime.getTime() < CJIO.currentTimeMillis())
        {
            // Adds exactly 24 hours. Across a daylight-saving change this lands one hour off the
            // wall-clock time.
            calTime.setTime(calTime.getTime() + 86400000L);
        }
        return calTime;
    }

    /**
     *
     * Compares the given input CJTimeContent with current CJTimeContent obj
     *
     * @param testTime - input CJTimeContent for which this method has to be compared with
     * @return - true if the given time is in greater/future to this object, false otherwise
     *
     */
    public boolean isBefore(CJTimeContent testTime)
    {
        // Do the conversion
        String time = testTime.toString();
        // Goes through toString, so an ANY field in testTime appears as "*" and is mapped back
        // to ANY before comparing.
        StringTokenizer st = new StringTokenizer(time, ":");
        String hourTok = st.nextToken();
        String minuteTok = st.nextToken();
        String secondTok = st.nextToken();
        String hundredTok = st.nextToken();

        return isBefore(hourTok.equals("*") ? ANY : Integer.parseInt(hourTok),
                        minuteTok.equals("*") ? ANY : Integer.parseInt(minuteTok),
                        secondTok.equals("*") ? ANY : Integer.parseInt(secondTok),
                        hundredTok.equals("*") ? ANY : Integer.parseInt(hundredTok));
    }
    
    /**
     *
     * Compares the given input time with current time. Current has higher precedence than next.
     * For example,
     * current time is 10:30:09
     * and
     * next  time is 10:30:10
     * 
     * then we will return true, indicating that next is after current.
     * if next time is earlier than current, then we will return false
     * and if both of them are same, then we will return false
     *
     * @param testHour - hour of the schedule in 24hr format
     * @param testMin - minute of the schedule
     * @param testSec - second of the schedule
     * @param testHun - 1/100 of a second 
     * @return - true if the given time is in greater/future to given current time, false otherwise
     *
     */
    public boolean isBefore(int testHour, int testMin, int testSec, int testHun)
    {
        // Fields are compared from hour down to hundredths. The first differing field
        // decides; if either side of a compared field is ANY, false is returned.

        if ( (hour != ANY) &&
             (testHour != ANY)
             )
        {
            // Difference exists at hour level
            if (hour != testHour)
            {
                // The first differing field decides. For example, 10:30 against a test of 11:05
                // gives true without looking at the minutes.
                return ( (testHour - hour) > 0 );
            }
        }
        else return false;
        //else, the hours are same try at next level

        if ( (minute != ANY) &&
             (testMin != ANY)
             )
        {
            // Difference exists at minute level
            if (minute != testMin)
            {
                return ( (testMin - minute) > 0 );
            }
        }
        else return false;
        //else, the minutes are same try at next level

        if ( (second != ANY) &&
             (testSec != ANY)
             )
        {
            // Difference exists at second level
            if (second != testSec)
            {
                return ( (testSec - second) > 0 );
            }
        }
        else return false;
        //else, the second are same try at next level

        if ( (hundred != ANY) &&
             (testHun != ANY)
             )
        {
            // Difference exists at hundred level
            if (hundred != testHun)
            {
                return ( (testHun - hundred) > 0 );
            }

            // Current time is same as given test time, return false
            else return false;
        }
        else return false;
    }

    /**
     * Parse the string as four content fields separated by ':'. A field of "*"
     * means ANY.
     * @param s the string to parse
     * @return this object
     * @throws CJDataValueException if the string does not have four valid fields
     */
    public CJTimeContent parse(String s) throws CJDataValueException
    {
        // Empty fields are skipped by StringTokenizer, so "1::2:3" counts as 3 tokens and is
        // rejected.
        StringTokenizer st = new StringTokenizer( s, ":" );
        if (st.countTokens() != 4)
            throw new  CJDataValueFormatException("CoreDateNode: corrupt time content \"" + s + "\", not 4 fields");

        try
        {
            String hourTok = st.nextToken();
            String minuteTok = st.nextToken();
            String secondTok = st.nextToken();
            String hundredTok = st.nextToken();

            // Values are not range-checked, so "99" is accepted as an hour.
            if (hourTok.equals("*"))
            {
                hour = ANY;
            }
            else
            {
                hour = Integer.parseInt(hourTok);
            }

            if (minuteTok.equals("*"))
            {
                minute = ANY;
            }
            else
            {
                minute = Integer.parseInt(minuteTok);
            }

            if (secondTok.equals("*"))
            {
                second = ANY;
            }
            else
            {
                second = Integer.parseInt(secondTok);
            }

            if (hundredTok.equals("*"))
            {
                hundred = ANY;
            }
            else
            {
                hundred = Integer.parseInt(hundredTok);
            }

        }
        catch( NumberFormatException ex )
        {
            throw new CJDataValueFormatException("CoreTimeNode: invalid time content \"" + s + "\", " + ex);
        }

        return this;
    }

    public String toString()
    {
        // Produces "h:m:s:hh" with no zero padding. For example, 9:05 gives "9:5:0:0".
        StringBuffer buf = new StringBuffer( 12 );

        if (hour == ANY)
            buf.append( '*' );
        else
            buf.append( hour );

        buf.append( ':' );
        if (minute == ANY)
            buf.append( '*' );
        else
            buf.append( minute );

        buf.append( ':' );
        if (second == ANY)
            buf.append( '*' );
        else
            buf.append( second );

        buf.append( ':' );
        if (hundred == ANY)
            buf.append( '*' );
        else
            buf.append( hundred );

        return buf.toString();
    }


    /**
     * Returns true if any field in the content content has the value ANY.
     * @return true if any field in the content content has the value ANY; false otherwise
     */
    public boolean hasANYField()
    {
        return hour == ANY || minute == ANY || second == ANY || hundred == ANY;
    }


    public void fromASN( byte[] ab )
    {
        // The 0xFF mask lets the byte 0xFF be recognised as ANY. Other bytes are sign-extended, so
        // values 128 to 254 become negative.
        hour = (ab[0] & 0xFF) != ANY ? (int)ab[0] : ANY;
        minute = (ab[1] & 0xFF) != ANY ? (int)ab[1] : ANY;
        second = (ab[2] & 0xFF) != ANY ? (int)ab[2] : ANY;
        hundred = (ab[3] & 0xFF) != ANY ? (int)ab[3] : ANY;
    }

    public byte[] toASN()
    {
        byte[] ab = new byte[4];
        // ANY (255) narrows to the byte 0xFF, which fromASN reads back as ANY.
        ab[0] = (byte)hour;
        ab[1] = (byte)minute;
        ab[2] = (byte)second;
        ab[3] = (byte)hundred;
        return ab;
    }

    /**
     * Make the time content from the 'julian' specification.
     * @param time the integer time in minutes
     */
    public void fromJulian(int time)
    {
        // The time is taken modulo one day. For example, 1500 becomes 1:00, and the day-of-week
        // part is discarded.
        hour = ((time / 60) % 24);
        minute = time % 60;
        second = 0;
        hundred = 0;
    }

    public int toJulian( int dayOfWeek )
    {
        int useHour = hour != ANY ? hour : 0;
        int useMinute = minute != ANY ? minute : 0;
        // ANY hours and minutes count as 0. For example, 8:30 on day 2 gives 510 + 2880 = 3390.
        return (useHour*60 + useMinute + dayOfWeek*24*60);
    }


    // A field that is ANY on either side matches any value.
    public boolean equals( Object thatObject )
    {
        // The cast throws ClassCastException for other types, and it does not fail on null here
        // but a later field access does. Because ANY matches anything, this equality is not
        // transitive, and hashCode is not overridden to match.
        CJTimeContent that = (CJTimeContent)thatObject;
        return ( hour == ANY || that.hour == ANY || hour == that.hour ) &&
                ( minute == ANY || that.minute == ANY || minute == that.minute ) &&
                ( second == ANY || that.second == ANY || second == that.second ) &&
                ( hundred == ANY || that.hundred == ANY || hundred == that.hundred );
    }

    /**
     * Creates a CJTimeContent object from the ASN-formatted byte array provided.
     * @param ab The ASN Content Time in byte array format
     * @return An instance of CJTimeContent constructed from the provided byte array.
     */
    public static CJTimeContent bytesToTimeContent(byte[] ab)
    {
        CJTimeContent tc = new CJTimeContent();
        tc.fromASN(ab);
        return tc;
    }


    /**
     *
     * Format a time for display according to locale and provide 24hr/AMPM option.
     * If the time has an "ANY" in it, this will not work and an exception will be thrown.
     *
     * @param timeContent time to format
     * @param locale locale to use for the time format
     * @param showAMPM true says to display using "h:mm AM/PM" format, false says "H:mm" (24hr).
     * @return formatted time, eg "10:50 PM"
     */
    public static String formatTime( CJTimeContent timeContent, Locale locale,
                                     boolean showAMPM )
    {
        if ( timeContent == null )
            return "?";

        if (timeContent.hasANYField())
        {
            throw new CJRuntimeException("Formatting ANY fields in time content of continuous schedules is not supported");
        }

        // format as h:mm, eg 9:05 for 12hr display
        // format as H:mm, eg 21:56 for 24hr display
        String timePattern;
        String ampmString;
        if ( showAMPM )
        {
            timePattern = "h:mm";
            PropertyResource pr = new PropertyResource( locale, "ButtonText");
            // Hours 12 to 23 are PM; labels come from the ButtonText resource of the given locale.
            ampmString = " " + ( timeContent.hour >= 12? pr.lookup("PM") : pr.lookup("AM") );
        }
        else
        {
            timePattern = "H:mm";
            ampmString = "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
        // The formatted date is discarded, so rolling over to the next day does not affect the
        // output.
        String timeString = sdf.format( timeContent.getTimeRelativeToNow() );
        return timeString + ampmString;
    }
}
