package com.callazo.green.common;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 *  This class takes a CJDateContent object and returns it as a display string. It is given the locale and the
 *  date and time formats and uses those to translate dates to a user presentable form.
 */
public class DateFormatter {
    private CJDateContent dateContent = null;
    private boolean hasDayOfWeek = false;
    private String displayIfNull = "?";
    private int datePosition;
    private int monthPosition;
    private int yearPosition;

    private static final String WILDCARD = "*";

    private LinkedHashMap<String, String> dowList;

    private String afterDateString;
    private String afterMonthString;
    private String afterYearString;

    /**
     * Constructs a DateFormatter object with the date and time formats set to default
     * @param locale the locale from which the property resource files can be found
     */
    public DateFormatter(Locale locale){
        // Format codes 0 and 0 select the defaults.
        this(locale, 0, 0);
    }
    /**
     * Constructs a DateFormatter object with both the date and time formats specified
     * @param locale the locale from which the property resource files can be found using this locale
     * @param dateformat The date format
     * @param timeformat The time format
     */
    public DateFormatter(Locale locale, int dateformat, int timeformat){
        dateContent = new CJDateContent();
        setFormatFromLocale(locale, dateformat, timeformat);
    }
    /**
     *  This method loads the static text resource for the days of the week
     *  and retrieves the locale specific information for formatting the date.
     *
     * @param locale The locale to get the specific date and time formats
     * @param dateFormat The date format
     * @param timeFormat The time format
     */
    private void setFormatFromLocale(Locale locale, int dateFormat, int timeFormat){
        // A LinkedHashMap keeps insertion order, so entries stay in daysOfWeek order with the
        // wildcard entry first.
        dowList = new LinkedHashMap<String, String>(8);

        LocaleSpecificInfo lsi = new LocaleSpecificInfo(locale, dateFormat, timeFormat);
        PropertyResource pr = new PropertyResource(locale, "StaticText");

        // Entry 0 of daysOfWeek is mapped to the wildcard, and entries 1 to 7 run Monday through
        // Sunday.
        dowList.put(CJDateContent.daysOfWeek[0], WILDCARD);
        dowList.put(CJDateContent.daysOfWeek[1], pr.lookup("Mon"));
        dowList.put(CJDateContent.daysOfWeek[2], pr.lookup("Tue"));
        dowList.put(CJDateContent.daysOfWeek[3], pr.lookup("Wed"));
        dowList.put(CJDateContent.daysOfWeek[4], pr.lookup("Thu"));
        dowList.put(CJDateContent.daysOfWeek[5], pr.lookup("Fri"));
        dowList.put(CJDateContent.daysOfWeek[6], pr.lookup("Sat"));
        dowList.put(CJDateContent.daysOfWeek[7], pr.lookup("Sun"));

        // These values must be 0, 1 and 2 in some order; a position outside that range is never
        // matched by addDateComponent and its component is dropped.
        datePosition = lsi.getDatePos();
        monthPosition = lsi.getMonthPos();
        yearPosition = lsi.getYearPos();

        afterDateString = lsi.getAfterDay();
        afterMonthString = lsi.getAfterMonth();
        afterYearString = lsi.getAfterYear();
    }
    /**
     * Translated the specified date and time in CJDateContent into the user
     * readable form.
     *
     * @param date The date and time to turn in to a readable form
     * @return the user readable form of the given date and time
     */
    public String toDisplayString(CJDateContent date){
        this.dateContent = date;
        // The date part is always built; the day-of-week part is appended only when
        // setHasDayOfWeek(true) was called, and it starts with a space.
        return getDateFromString() + (getHasDayOfWeek() ? getDOWFromString():"");
    }
    /**
     * Return the date component of the date string.
     * @return The date string parameter
     */
    private String getDateFromString(){
        StringBuffer str = new StringBuffer();
        // Indexes 0 to 2 are output slots; each slot takes whichever of day, month or year the
        // locale placed there, so the locale alone sets the order.
        addDateComponent(0, str);
        addDateComponent(1, str);
        addDateComponent(2, str);

        return str.toString();
    }
    /**
     *  This method determines if the date string should have the day
     *  of the week added to it.
     *
     * @return True if the day of the week is to be displayed
     */
    private boolean getHasDayOfWeek(){
        return hasDayOfWeek;
    }
    /**
     * Sets if the date string should have the day of the week appended to it.
     *
     * @param has code of true will cause the day of the week to be displayed on the date string
     */
    public void setHasDayOfWeek(boolean has){
        this.hasDayOfWeek = has;
    }
    /**
     * Returns the Day of Week for a date string
     * @return day of the week string
     */
    private String getDOWFromString(){
        // With a null date this returns the null display text, "?" as formatTime gives for a
        // null time.
        if(dateContent == null) {
            if(getDisplayIfValueNull() == null)
                return null;
            else {
                return " " + getDisplayIfValueNull();
            }
        }

        StringBuffer str = new StringBuffer();
        str.append(" ");

        // dayOfWeek indexes daysOfWeek directly and is not range-checked; a value outside the
        // array throws ArrayIndexOutOfBoundsException.
        str.append(dowList.get(CJDateContent.daysOfWeek[dateContent.dayOfWeek]));

        return str.toString();
    }
    /**
     * This method adds the day, month, or year to the string buffer
     * in the correct order based off of the locale specific information.
     *
     * @param index the position to retreive the relative month, day, or year from
     * @param buff the buffer into which the elements are added
     */
    private void addDateComponent(int index, StringBuffer buff){
        final String WILDCARD_CHAR = "*";
        // The branches are checked in the order day, month, year, so if two positions share an
        // index only the first match is written for that slot.
        if(datePosition == index) {
            // With a null date the null display text is appended in place of each component.
            if(dateContent == null)
                buff.append(getDisplayIfValueNull());
            else {
                if (dateContent.day == CJDateContent.ANY)
                    buff.append(WILDCARD_CHAR);
                else
                    buff.append(dateContent.day);
            }

            // The separator after each component comes from the locale and is appended even for
            // the last slot, so any trailing text belongs to the locale data.
            buff.append(afterDateString);
        }
        else if(monthPosition == index) {
            if(dateContent == null)
                buff.append(getDisplayIfValueNull());
            else {
                if (dateContent.month == CJDateContent.ANY)
                    buff.append(WILDCARD_CHAR);
                else
                    buff.append(dateContent.month);
            }

            buff.append(afterMonthString);
        }
        else if(yearPosition == index) {
            if(dateContent == null)
                buff.append(getDisplayIfValueNull());
            else {
                if (dateContent.year == CJDateContent.ANY)
                    buff.append(WILDCARD_CHAR);
                else
                    buff.append(dateContent.year);
            }

            buff.append(afterYearString);
        }

    }
    /**
     *  The method returns the string that is to be displayed if the date is null
     * @return the display string for a null date, "?"
     */
    private String getDisplayIfValueNull(){
        return displayIfNull;
    }
}
