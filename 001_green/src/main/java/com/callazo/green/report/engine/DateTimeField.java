/*
 * Formats dates with the full pattern and parses strings with a pattern chosen by the separators
 * they contain. parseForDb turns the parsed result into a database Timestamp.
 */
package com.callazo.green.report.engine;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeField extends Field {
    /**
     * This one static formatter is re-patterned on every parse call, so parse calls lock on it
     * while they use it.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat();
    private static final String completePattern = "yyyy/MM/dd HH:mm:ss z";
    private static final String datePattern = "yyyy/MM/dd";
    private static final String timePattern = "HH:mm:ss";
    private Date date = null;

    public Date getDate(Object object) {
        fetch(object);
        return date;
    }

    protected String format(Object obj) {
        date = (Date) obj;
        return format(date);
    }

    /**
     * Builds a new formatter on each call, so formatting shares no state between threads and
     * always uses the full pattern with zone.
     */
    public static String format(Date date) {
        if (date == null)
            return null;

        DateFormat df = new SimpleDateFormat(completePattern);
        String myDate = df.format(date);
        return myDate;
    }

    public static Date parse(String myDate) throws ParseException {
        synchronized (formatter) {
            formatter.applyPattern(getProperPattern(myDate));
            return formatter.parse(myDate);
        }

    }

    /**
     * The Timestamp holds the same millisecond instant as the parsed Date.
     */
    public static Timestamp parseForDb(String value) throws ParseException {
        Date myDate = parse(value);
        return new Timestamp(myDate.getTime());
    }

    /**
     * A value with both '/' and ':' gets the full pattern, one with only '/' gets the date
     * pattern, and one with only ':' gets the time pattern; a value with neither keeps the full
     * pattern.
     */
    private static String getProperPattern(String value) {
        String properPattern = completePattern;
        boolean foundDate = false;
        boolean foundTime = false;

        if (value.indexOf("/") != -1) {
            foundDate = true;
        }
        if (value.indexOf(":") != -1) {
            foundTime = true;
        }
        if (foundDate && foundTime) {
            properPattern = completePattern;
        } else {
            if (foundDate) {
                properPattern = datePattern;
            } else {
                if (foundTime) {
                    properPattern = timePattern;
                }
            }
        }
        return properPattern;
    }
}
