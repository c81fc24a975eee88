package com.callazo.green.common;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * This class is used by CoreDateNode as it is based on the Green Object ESMDATECONTENT.
 * It can deal with ANY DATE scenarios.
 *
 * The ASN encoding is as follows:
 *
 <pre>
 SIZE 4

 MEMBER
 byte   year      0xFF = any, otherwise year - 1900
 byte   month     0xFF = any, 13 = odd months, 14 = even months
 byte   day       0xFF = any, 32 = last day of month, 33 = odd, 34 = even
 byte   dow       0xFF = any, 1 = monday, 7 = sunday
 </pre>
 */


public class CJDateContent
{
    /**
     * Trace flags gate the diagnostic output in fromJulian, toJulian and getAdjustedMilliSeconds.
     */
    private static final CJTrace trace = new CJTrace(CJDateContent.class);
    /**
     * ANY is 0 in memory but 0xFF in the ASN bytes; fromASN and toASN convert between the two.
     */
    public static final int ANY = 0;
    public static final int MON = 1;
    public static final int TUE = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;
    public static final int SUN = 7;

    public static final int FIRST_DAY_OF_WEEK = MON;  // the first day of the week in string representation
    public static final int LAST_DAY_OF_WEEK = SUN;   // the last day of the week in string representation

    /**
     * Indexed by the core day of week, so index 0 is the ANY marker and indexes 1 to 7 run Monday
     * to Sunday.
     */
    public static final String daysOfWeek[] = {"*", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /**
     * Indexed by month number: 0 is ANY, 13 is odd months and 14 is even months, matching
     * ODD_MONTHS and EVEN_MONTHS.
     */
    public static final String months[] = {"*", "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                   "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Omo", "Emo"};


    /**
     * Maps a core day index to the java.util.Calendar constant; index 0 holds -1 so that no
     * Calendar value maps to ANY.
     */
    public static int JavaUtilCalendayDaysOfWeek[]={-1, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                                       Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    public static final int ODD_MONTHS = 13;
    public static final int EVEN_MONTHS = 14;
    public static final int LAST_DAY_OF_MONTH = 32;
    public static final int ODD_DAY_OF_MONTH = 33;
    public static final int EVEN_DAY_OF_MONTH= 34;

    public int dayOfWeek;
    public int day;
    public int month;
    public int year;




    public CJDateContent()
    {
        year = ANY;
        month = ANY;
        day = ANY;
        dayOfWeek = ANY;
    }

    /**
     * Each field that fails its range check is silently replaced by ANY instead of raising an
     * error.
     */
    public CJDateContent(int year, int month, int day, int dayOfWeek)
    {
        if (!isValidYear(year)) year = ANY;
        if (!isValidMonth(month)) month = ANY;
        if (!isValidDay(day)) day = ANY;
        if (!isValidDayOfWeek(dayOfWeek)) dayOfWeek = ANY;
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayOfWeek = dayOfWeek;
    }

    public CJDateContent(CJDateContent copy)
    {
        this.year = copy.year;
        this.month = copy.month;
        this.day = copy.day;
        this.dayOfWeek = copy.dayOfWeek;
    }

    /**
     * convert java.util.Calendar dayOfWeek to Green/Core dayOfWeek
     * integer. The ANY constant is returned for unknown values.
     *
     * @param javaUtilCalendarDayOfWeek the java.util.Calendar dayOfWeek constant
     * @return the dayOfWeek in GREEN/CORE integer representation.
     */
    public int calendayDayToCoreDay(int javaUtilCalendarDayOfWeek)
    {
        switch(javaUtilCalendarDayOfWeek)
        {
            case  Calendar.MONDAY :return MON;
            case  Calendar.TUESDAY:return TUE;
            case  Calendar.WEDNESDAY: return WED;
            case  Calendar.THURSDAY:return THU;
            case  Calendar.FRIDAY:return FRI;
            case  Calendar.SATURDAY:return SAT;
            case  Calendar.SUNDAY:return SUN;
            default:
                return ANY;
        }

    }

    /**
     * Returns the index of the first entry that matches, so the index doubles as the core numeric
     * value.
     */
    private int findStringIgnoreCase(String[] list, String s) throws CJDataValueException
    {
        for(int i = 0; i <list.length; i++)
        {
            if (s.equalsIgnoreCase(list[i]))
                return i;
        }
        throw new CJDataValueException("\""+s+"\" not valid");
    }

    /**
     * Parse a Green/Core scheduler date content field.
     *
     * Format:
     *
     * <pre>
     *  CS-NODE node="SCHEDULE"
     *   CORE-DATE date="* * * *"
     * </pre>
     *
     * @param s the date content string to parse into this date.
     * @return this date content
     * @throws CJDataValueException if the string is not a valid date content
     */

    public CJDateContent parse(String s) throws CJDataValueException
    {
        // Space, dash and slash all separate fields, so "Mon-1/Jan 2003" is split into the same
        // four tokens as "Mon 1 Jan 2003".
        StringTokenizer st = new StringTokenizer(s, " -/");
        if (st.countTokens() != 4)
        {
            throw new CJDataValueFormatException("CoreDateNode: invalid date content \"" + s +
                "\", not 4 fields");
        }

        try
        {
            String dowTok = st.nextToken();
            String dayTok = st.nextToken();
            String monTok = st.nextToken();
            String yearTok = st.nextToken();
            if (dowTok.equals("*"))
            {
                dayOfWeek = ANY;
            }
            else
            {
                // A token of "*" is handled above, but one given in any other case, such as "*"
                // typed as part of a name, still reaches the lookup and can map to index 0.
                dayOfWeek = findStringIgnoreCase(daysOfWeek, dowTok);

            }
            if (dayTok.equals("*"))
            {
                day = ANY;
            }
            else
            {
                // Day and year are not range-checked here, so a value such as 99 is stored as
                // parsed.
                day = Integer.parseInt(dayTok);
            }
            if (monTok.equals("*"))
            {
                month = ANY;
            }
            else
            {
                month = findStringIgnoreCase(months, monTok);

            }
            if (yearTok.equals("*"))
            {
                year = ANY;
            }
            else
            {
                year = Integer.parseInt(yearTok);
            }
        }
        catch (CJDataValueException ex)
        {
            throw new CJDataValueFormatException("CoreDateNode: invalid date content \"" + s +
                "\", " + ex);
        }
        catch (NumberFormatException ex)
        {
            throw new CJDataValueFormatException("CoreDateNode: invalid date content \"" + s +
                "\", " + ex);
        }
        return this;
    }

    /**
     *  Convert this date content into its human readable representation.
     *
     * @return Format: ddd <day> mmm <year> for ex: Mon 2 Dec 2000 and an ANY value will be replaced with an
     * an asterisk (*) for example:  *  1  * 2003 is 1st day of all months in 2003.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer(16);
        // Indexes the name arrays directly, so a dayOfWeek or month outside 0 to 7 or 0 to 14
        // throws ArrayIndexOutOfBoundsException.
        buf.append(daysOfWeek[dayOfWeek]);
        buf.append(' ');
        if (day == ANY)
        {
            buf.append('*');
        }
        else
        {
            buf.append(day);
        }
        buf.append(' ');
        buf.append(months[month]);
        buf.append(' ');
        // A year of 1900 is shown as "*" as well, since fromASN turns a stored 0 byte into 1900.
        if (year == ANY || year == 1900)
        {
            buf.append('*');
        }
        else
        {
            buf.append(year);
        }
        return buf.toString();
    }

    /**
     * Does this date content match the given java.util.Calendar value
     *
     * @param cal to see if this date content is satisfied by.
     * @return true if the given java.util.Calendar is satisfied by this date content,
     */

    public boolean matchesCalendar(Calendar cal)
    {
        // Calendar months are 0-based, so 1 is added to reach the 1 to 12 range this class uses.
        return matches(cal.get(Calendar.YEAR),
                       (cal.get(Calendar.MONTH) + 1),
                        cal.get(Calendar.DAY_OF_MONTH),
                        calendayDayToCoreDay(cal.get(Calendar.DAY_OF_WEEK)));
    }


    public boolean matchesDateContent(CJDateContent dc)
    {
        return matches(dc.year,  dc.month, dc.day, dc.dayOfWeek);
    }

      /**
     * Does this date content match the given date fields
     *
     * @return true if the given date fields are satisfied by this date content,
     */

    private boolean matches(int testYear, int testMonth, int testDay, int testDayOfWeek)
    {
            /*
         * Check that given entry matches this date content. ANY on either side matches,
         * as do odd/even months, odd/even days and the last day of the month.
         */
        if ((this.year != ANY) && (testYear != ANY) && (this.year != testYear))
        {
            return (false);
        }

        // ODD_MONTHS and EVEN_MONTHS are honoured only on this side; a test month of 13 or 14 is
        // compared only by equality.
        if ((this.month != ANY) && (testMonth != ANY) && (this.month != testMonth))
        {
            if(this.month == ODD_MONTHS)
            {
                if (testMonth % 2 != 1) return false;
            }
            else if (this.month == EVEN_MONTHS)
            {
                if (testMonth % 2 != 0) return false;
            }
            else
                 return(false);
        }

        if ((this.day != ANY) && (testDay != ANY) && (this.day != testDay))
        {
            // LAST_DAY_OF_MONTH is checked against the tested month and year; with either one
            // unknown it never matches.
            if (this.day == CJDateContent.LAST_DAY_OF_MONTH)
            {
                if (!matchesLastDayOfMonth(testDay, testMonth, testYear)) return false;
            }
            else if (this.day == CJDateContent.ODD_DAY_OF_MONTH)
            {
                if (!matchesOddDayOfMonth(testDay)) return false;
            }
            else if (this.day == CJDateContent.EVEN_DAY_OF_MONTH)
            {
                if (!matchesEvenDayOfMonth(testDay)) return false;
            }
           else
                return (false);
        }

        if ((this.dayOfWeek != ANY) && (testDayOfWeek != ANY) && (this.dayOfWeek != testDayOfWeek))
        {
            return (false);
        }

        return true;
    }


    /**
     * Sets the day after testDay and checks whether the month has rolled over; for example, 28
     * February 2023 plus one becomes 1 March, so 28 is the last day.
     */
    private boolean matchesLastDayOfMonth(int testDay, int month, int year)
    {
        if (month==ANY || month == ODD_MONTHS ||  month == EVEN_MONTHS || year == ANY) return false;
        Calendar cal = Calendar.getInstance();
        month = month -1;
        // This relies on the lenient Calendar default, which carries day 32 or 29 into the next
        // month.
        cal.set(year, month, testDay+1); // year, month, day
        if (cal.get(Calendar.MONTH) != month) return true;
        return false;
    }



    private static boolean matchesEvenDayOfMonth(int testDay)
    {  return (testDay % 2) ==0;}

    private static boolean matchesOddDayOfMonth(int testDay)
    {  return (testDay % 2) == 1;}

    /**
     *
     * @return true if this date content is before the given calendar date. Ignores DAY of WEEK
     */
    public boolean isBefore(Calendar cal)
    {
        return isBefore(cal.get(Calendar.YEAR),
                       (cal.get(Calendar.MONTH) + 1),
                        cal.get(Calendar.DAY_OF_MONTH));
    }

    public boolean isBefore(CJDateContent dc)
    {
        return isBefore(dc.year, dc.month, dc.day);

    }

    /*
     * Returns true only if this date content is definitely before the given date.
     * ANY fields and odd/even months or days give false.
     */
    private boolean isBefore(int toCheckYear, int toCheckMonth, int toCheckDay)
    {
        // Unknown or ANY parts make the result false: "before" is claimed only when the order is
        // certain.
        if ((year == ANY) || (toCheckYear== ANY) ) return false; // X:* intervals
        if (year != toCheckYear)
        {
            return (toCheckYear-year) > 0;
        }
        //else is the same year

        if ((month==ANY) || (toCheckMonth==ANY) ) return false; // X:* intervals
        if (isAlternatingMonths(month) || isAlternatingMonths(toCheckMonth)) return false; // not implemented
        if (month != toCheckMonth)
        {
            return (toCheckMonth-month) > 0;
        }
        //else is the same month

        if ((day==ANY) || (toCheckDay==ANY) ) return false; // X:* intervals
        if(day!= toCheckDay)
        {
            if (isAlternatingDays(day) || isAlternatingDays(toCheckDay)) return false;  //not implemented
            return (toCheckDay-day) > 0;
        }
        else
            return false;
    }

    public boolean isAfter(Calendar cal)
    {
        return isAfter(cal.get(Calendar.YEAR),
                       (cal.get(Calendar.MONTH) + 1),
                        cal.get(Calendar.DAY_OF_MONTH));
    }

    public boolean isAfter(CJDateContent dc)
    {
        return isAfter(dc.year, dc.month, dc.day);

    }

     /*
         * Returns true if this date content may be after the given date.
         * ANY fields and odd/even months or days give true; an equal date gives false.
         */
    private boolean isAfter(int toCheckYear, int toCheckMonth, int toCheckDay)
    {
        // The opposite of isBefore: unknown parts give true, so a date counts as possibly after.
        if ((year == ANY) || (toCheckYear== ANY) ) return true; // X:* intervals
        if (year != toCheckYear)
            return (toCheckYear- year) < 0 ; // IS after if the checked year is before this year
             //else is the same year

        if ((month==ANY) || (toCheckMonth==ANY) ) return true; // X:* intervals
        if (isAlternatingMonths(month) || isAlternatingMonths(toCheckMonth)) return true;
        if (month!= toCheckMonth)
        {
            return (toCheckMonth-month) < 0;
        }
            //else is the same month

            if ((day==ANY) || (toCheckDay==ANY) ) return true; // X:* intervals
            if(day!= toCheckDay)
            {
                if (isAlternatingDays(day) || isAlternatingDays(toCheckDay)) return true;  //not implemented
                return (toCheckDay- day) < 0;
            }
            else
                return false;

    }

    public boolean hasANYField()
    {
        // True when any field is ANY, or when the month or day is a pattern rather than a single
        // value.
        return !((year!= ANY) && (month!=ANY) && (day!=ANY) && (dayOfWeek!=ANY) &&
            !isAlternatingMonths(month) && !isLastDayOfMonth(day)&& !isAlternatingDays(day)) ;
    }

    private boolean isAlternatingMonths(int month)
    {
        return (month == ODD_MONTHS) || (month == EVEN_MONTHS);
    }
    private boolean isAlternatingDays(int day)
    {
        return (day == ODD_DAY_OF_MONTH) || (day == EVEN_DAY_OF_MONTH);
    }

    private boolean isLastDayOfMonth(int day)
    {
        return (day == LAST_DAY_OF_MONTH);
    }

    /**
     * Unlike hasANYField, this ignores dayOfWeek; only year, month and day need to be concrete.
     */
    public boolean isSpecificDate()
    {
        return ((year!= ANY) && (month!=ANY) && (day!=ANY) &&
            !isAlternatingMonths(month) && !isLastDayOfMonth(day)&& !isAlternatingDays(day)) ;
    }


    /**
     *  Update this date content with the given day number (days since Dec 31, 1979).
     *  The year, month, day and dayOfWeek are set.
     * <p>
     * Conversions take into consideration the time zone and
     * daylight savings time if your machine is set up that way.
     *
     * @param julian - number of days since December 31, 1979
     */

    public void fromJulian(int julian)
    {
        long HOURINMILLIS = 3600000L;
        long deltaMillis = getAdjustedMilliSeconds();
        // 86,400,000 ms per day; the day number is counted from the 1979-12-31 local epoch, and
        // the offset is added to reach Unix time.
        long givenMillis = ((long) julian) * 86400000L; //number of milli seconds per day
        long adjustedMillis = givenMillis + deltaMillis;
        if (trace.detail)
        {
            trace.info("given milli seconds = " + givenMillis + " adjusted=" + adjustedMillis);
        }
        Calendar calResult = new GregorianCalendar();

        //If the result falls at 23:00 of the previous day, add the hour.
        calResult.setTimeInMillis(adjustedMillis);
        // Midnight can land at 23:00 of the previous day after a time zone or DST shift; adding an
        // hour moves the result back onto the intended date.
        if (calResult.get(Calendar.HOUR_OF_DAY) == 23)
        {
            if (trace.general)
            {
                trace.info("Adjust date for daylight savings hour and Time Zone adjustment. OldDate=" +
                calResult.getTime());
            }
            adjustedMillis = adjustedMillis + HOURINMILLIS;

            calResult.setTimeInMillis(adjustedMillis);
            if (trace.general)
            {
                trace.info("New Date=" + calResult.getTime());
            }
        }

        year = calResult.get(Calendar.YEAR);
        month = calResult.get(Calendar.MONTH) + 1; //0 based
        day = calResult.get(Calendar.DAY_OF_MONTH);
        dayOfWeek = getCompatibleDayOfWeek(calResult);
    }


    /**
     * Convert this date content into a day number (days since Dec 31, 1979).
     * The year, month, and day of month fields are used.
     *<p>
     * Conversion takes into consideration the time zone and
     * daylight savings time if your machine is set up that way.
     *
     * @return the day number, or 0 if any field is ANY or not a specific value
     */
    public int toJulian()
    {
        // A non-specific date cannot be turned into a day number, so 0 is returned, which is the
        // same as the epoch day 1979-12-31.
        if (hasANYField()) // Write out 0 in this case, not elegant but safe.
        {
            if(trace.on) trace.error("Found an ANY in the following emsdate: "+toString()+".  Encoding will write out 0.");
            return 0;
        }
        long deltaMillis = getAdjustedMilliSeconds();

        Calendar cal = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
        Date nowDate1980 = cal.getTime();
        if (trace.detail)
        {
            trace.info("given date = " + nowDate1980 + " date content = " +
                year + "/" + month + "/" + day);
        }

        long nowMillis = nowDate1980.getTime() - deltaMillis;
        boolean DST = cal.getTimeZone().inDaylightTime(nowDate1980);
        if (DST)
        {
            nowMillis += (long) cal.get(Calendar.DST_OFFSET);
            if(trace.general) trace.info("Time Zone adjustment made. ");
        }

        // The absolute zone offset is added, so zones east and west of GMT both shift forward.
        nowMillis += Math.abs(cal.get(Calendar.ZONE_OFFSET));
        if (trace.detail)
        {
            trace.info("converted date = " + new Date(nowMillis) + " in millis = " + nowMillis);
        }
        // Integer division truncates, so any time left over within the day is dropped.
        return (int) (nowMillis / 86400000L);
    }


    public void fromASN(byte[] asn)
    {
        // The byte is read unsigned, so year offsets above 127 decode correctly; 0xFF itself is
        // caught by the mask check.
        this.year = (asn[0] & 0xFF) != 0xFF? ((asn[0] & 0xFF)+1900): ANY;
        this.month = (asn[1] & 0xFF) != 0xFF? asn[1]: ANY;
        this.day = (asn[2] & 0xFF) != 0xFF? asn[2]: ANY;
        this.dayOfWeek = (asn[3] & 0xFF) != 0xFF? asn[3] : ANY;
    }

    public byte[] toASN()
    {
        byte[] asn = new byte[4];
        // The year offset must fit in 0 to 254, because 255 is the ANY marker; isValidYear keeps
        // years below 2154 for this reason.
        asn[0] = (byte)(year != ANY ? (year-1900) : 0xFF);
        asn[1] = (byte)(month != ANY ? month : 0xFF);
        asn[2] = (byte)(day != ANY ? day : 0xFF);
        asn[3] = (byte)(dayOfWeek != ANY ? dayOfWeek : 0xFF);
        return asn;
    }

    @Override
    public boolean equals(Object thatObject)
    {
        // This throws ClassCastException for other types, and a null argument makes the field
        // reads below throw as well. ANY on either side counts as equal, so this relation is not
        // transitive, and hashCode is not overridden to match it.
        CJDateContent that = (CJDateContent)thatObject;
        if (((this.year == ANY) || (that.year == ANY) || (this.year == that.year)) &&
            ((this.month == ANY) || (that.month == ANY) || (this.month == that.month)) &&
            ((this.day == ANY) || (that.day == ANY) || (this.day == that.day)) &&
            ((this.dayOfWeek == ANY) || (that.dayOfWeek == ANY) || (this.dayOfWeek == that.dayOfWeek)))
        {
            return (true);
        }
        return (false);
    }

    public boolean isValid()
    {
        return isValidYear(this.year) && isValidMonth(this.month) && isValidDay(this.day) &&
            isValidDayOfWeek(this.dayOfWeek);

    }
    private boolean isValidDayOfWeek(int dayOfWeek)
    {
        return (dayOfWeek == ANY) || (dayOfWeek >= 1 && dayOfWeek <= 7);
    }
    private boolean isValidMonth(int month)
    {
        return (month == ANY) || (month >= 1 && month <= 14 );
    }

    private boolean isValidYear(int year)
    {
        // 1900 is excluded because its offset 0 is read back by toString as "*".
        return (year == ANY) || (year >1900 && year < 2154);
    }

    /**
     * The number of days is not checked against the month.
     */
    private boolean isValidDay(int day)
    {
        return (day == ANY) || (day >= 1 && day <= 31) || (day == LAST_DAY_OF_MONTH)
                || isAlternatingDays(day);
    }


    /**
     * ANY fields become 0, and month 0 - 1 = -1 rolls back into the previous year through Calendar
     * leniency.
     */
    public Calendar toCalendar()
    {

        return new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    }

    public static CJDateContent fromCalendar(Calendar from)
    {
        CJDateContent dc = new CJDateContent();
        dc.year = from.get(Calendar.YEAR);
        dc.month = from.get(Calendar.MONTH) + 1;
        dc.day = from.get(Calendar.DAY_OF_MONTH);
        dc.dayOfWeek = getCompatibleDayOfWeek(from);

        return dc;
    }

    /**
     * Returns the core index, 1 for Monday through 7 for Sunday, or -1 if the Calendar value is
     * not in the table.
     */
    public static int getCompatibleDayOfWeek(Calendar cal)
    {
        int calendarDayOfWeek = cal.get(Calendar.DAY_OF_WEEK); //sunday = 1, Saturday=7
        for(int i = 0; i<JavaUtilCalendayDaysOfWeek.length;i++)
           if (calendarDayOfWeek == JavaUtilCalendayDaysOfWeek[i]) return i;
        return -1;
    }
   /**
     * Creates a date content from its 4 byte ASN encoding.
     */
    public static CJDateContent bytesToDateContent(byte [] asn)
    {
        CJDateContent dc = new CJDateContent();
        dc.fromASN(asn);
        return dc;
    }


    /**
     *
     * Number of milli seconds from 1970-01-01 00:00:00 GMT to 1979-12-31 00:00:00 local time.
     */
    private long getAdjustedMilliSeconds()
    {
        // The month is 0-based, so this is 1979-12-31 at midnight local time.
        Calendar cal = new GregorianCalendar(1979, Calendar.DECEMBER, 31, 0, 0, 0);
        Calendar cal2 = new GregorianCalendar();
        cal2.setTimeInMillis(0L);
        // The difference is measured in local-time fields against epoch 0, so the result depends
        // on the default time zone.
        long deltaMillis = cal.getTimeInMillis() - cal2.getTimeInMillis();
        if (trace.verbose)
        {
            trace.info("Number of Milli seconds from 1980 to 1970 is " + deltaMillis);
        }
        return deltaMillis;
    }









    public static void main(String args[])
    {
        int testDays[] = new int[]{1,2,3,4,5,6,7,8,9,10};
            for(int i = 0; i< testDays.length; i++)
            {
                System.out.println("Day: "+testDays[i]);
                if (matchesEvenDayOfMonth(testDays[i])) System.out.println("EVEN");
                if (matchesOddDayOfMonth(testDays[i])) System.out.println("ODD");


            }
    }

}
