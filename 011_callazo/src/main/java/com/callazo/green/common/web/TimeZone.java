/*
 * Locale-aware lookup of a country and timezone, with maps of all choices, and setters that record
 * the chosen ones.
 */
package com.callazo.green.common.web;

import java.util.HashMap;
import java.util.Locale;

public interface TimeZone
{

    public String getCountry(Locale locale);


    public String getTimezone(Locale locale);


    public HashMap getAllCountries(Locale locale);


    public HashMap getAllTimezones(Locale locale);


    public void setCountry(String choice);


    public void setTimezone(String timezone);

}
