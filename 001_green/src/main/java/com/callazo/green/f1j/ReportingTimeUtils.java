package com.callazo.green.f1j;

import com.f1j.addin.Value;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ReportingTimeUtils
{
  /**
   * convertTimeToDate - the purpose of this function is to pad the small double field
   * in F1 that contains the time to the date portion (ie. masking). Returns
   * Long.MIN_VALUE if the value is not a number.
   */

  public static long convertTimeToDate(Value timeVal)
  {
    // Non-numeric cells yield Long.MIN_VALUE as a sentinel instead of throwing.
    if (timeVal.checkNumber())
    {
      return convertTimeToDate(timeVal.getNumber());
    }

    return Long.MIN_VALUE;
  }

  /**
   * convertTimeToDate - the purpose of this function is to pad the small double field
   * in F1 that contains the time to the date portion (ie. masking)
   */
  public static long convertTimeToDate(double timeValue)
  {
    //convert to java date (in ms)
    long newDate = convertTimeToBaseDate(timeValue);

    //allow for time zone offset
    TimeZone tz;
    GregorianCalendar cal = new GregorianCalendar();
    int offset;

    //take out the time zone offset, so it can be added back later
    //gotta do this so the conversion for DST gets done right
    tz = cal.getTimeZone();
    offset = tz.getRawOffset();
    newDate -= offset;

    // check if we need to remove DST - this depends on the date because
    // in some zones, DST changes based on the date
    tz = cal.getTimeZone();
    // DST is checked on the offset-adjusted instant, because DST depends on the date.
    if (tz.inDaylightTime(new Date(newDate)))
    {
      int adv = tz.getDSTSavings();
      newDate -= adv;
    }

    return newDate;
  }
  
  /**
   * Inverse of convertTimeToDate: adds DST savings when in effect, then the raw offset, before
   * converting to a serial date.
   */
  public static double convertDateToTime(long javaMillis)
  {
    //allow for time zone offset
    TimeZone tz;
    GregorianCalendar cal = new GregorianCalendar();
    int offset;

    //add the time zone offset back to the java millis
    //gotta do this so the conversion for DST gets done right
    cal.setTime(new Date(javaMillis));

    tz = cal.getTimeZone();
    offset = tz.getRawOffset();

    // compensate for DST
    if (tz.inDaylightTime(new Date(javaMillis)))
    {
      int adv = tz.getDSTSavings();
      javaMillis += adv;
    }

    javaMillis += offset;

    return convertBaseDateToTime(javaMillis);
  }

  public static long convertTimeToBaseDate(Value timeVal)
  {
    if (timeVal.checkNumber())
    {
      return convertTimeToBaseDate(timeVal.getNumber());
    }
    return Long.MIN_VALUE;
  }

  /**
   * Example: 43200000 ms is 0.5 days, giving floor 0 plus 25569, so 25569.5. Using floor keeps
   * negative millis on the correct day.
   */
  public static double convertBaseDateToTime(long javaMillis)
  {
    double javaFloat = (double) javaMillis / (double) ReportingConstants.DateToMillis;

    long datePortion = (long) Math.floor(javaFloat);
    javaFloat -= datePortion;
    datePortion += ReportingConstants.DateDifference;
    javaFloat += datePortion;

    return javaFloat;
  }

  public static long convertTimeToBaseDate(double timeValue)
  {

    // Casting truncates toward zero, so for serials below zero the fraction is negative. Example:
    // 25570.25 gives (1 * 86400000) + 21600000 = 108000000.
    long datePortion = (long) timeValue;
    double timePortion = timeValue - datePortion;

    long newDate = (datePortion - ReportingConstants.DateDifference) * ReportingConstants.DateToMillis;
    newDate += (long) (timePortion * ReportingConstants.DateToMillis);

    return newDate;
  }
}
