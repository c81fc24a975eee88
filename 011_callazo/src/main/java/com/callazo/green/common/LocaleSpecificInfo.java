package com.callazo.green.common;

import java.util.Locale;

/**
 * <B>LocaleSpecificInfo</B> is a wrapper to format input and output based on a particular locale.
 * This should be used whenever showing a user a date, time, number, formatted number or a 
 * locale specific string.
 */
public class LocaleSpecificInfo
{
    /**
     * Holds a single trace shared by every instance; it is used only when the requested locale's
     * resource cannot be loaded.
     */
    private static final CJTrace trace = new CJTrace(LocaleSpecificInfo.class);
    private PropertyResource resource;
    private int defaultTimeFormat = 0;
    private int defaultDateFormat = 0;
    private FontStyle fontStyle = FontStyle.Standard;

    /**
     * Creates a <code>LocaleSpecificInfo</code> instance specific to the provided locale
     * @param locale
     */
    public LocaleSpecificInfo(Locale locale)
    {
        this(locale, 0, 0);
    }
    
    /**
     * Creates a <code>LocaleSpecificInfo</code> instance with overriding date and time formats;
     * a format of 0 means the locale's own format is used.
     * @param locale
     */
    public LocaleSpecificInfo(Locale locale, int dateFormat, int timeFormat)
    {
        try
        {
            // Any failure to load the locale's "main" resource falls back to the US resource; a
            // failure there is not caught and escapes the constructor.
            resource = new PropertyResource(locale, "main");
        }
        catch (Exception e)
        {
            trace.info("Could not find resource file using default.");
            resource = new PropertyResource(Locale.US, "main");
        }
        defaultDateFormat = dateFormat;
        defaultTimeFormat = timeFormat;
        // The font style comes from the requested locale even when the resource fell back to US.
        fontStyle = FontStyle.getFontStyle(locale);
    }
    
    /**
     * Returns the character set of this locale
     * @return Character Set
     * @see java.nio.charset.Charset.forName(String)
     */
    public String getCharSet()
    {
    	 return resource.lookup("Char_Set");
    }
    
    /**
     * Returns the time format of the locale, or the overriding time format
     * given on construction if it is not 0.
     * @return time format.
     */
    public int getTimeFormat()
    {
        // A nonzero override is returned as given; with 0 the locale's Time_Format is parsed, so a
        // missing or non-numeric entry throws NumberFormatException.
        return defaultTimeFormat == 0 ? Integer.parseInt(resource.lookup("Time_Format")) : defaultTimeFormat;
    }

    /**
     * Get Position of week for this locale where 0 is beginning and 2 is the end
     * @return week position
     */
    public int getWeekPos()
    {
        return Integer.parseInt(resource.lookup("Week_Position"));
    }
    
    /**
     * Get Position of month for this locale where 0 is beginning and 2 is the end
     * @return month position
     */
    public int getMonthPos()
    {
    	int pos = Integer.parseInt(resource.lookup("Month_Position"));
    	// Overrides 1, 2 and 3 place month, day and year together across getMonthPos, getDatePos
    	// and getYearPos: 1 gives month 0, day 1, year 2; 2 gives day 0, month 1, year 2; 3 gives
    	// year 0, month 1, day 2. Any other positive value keeps the locale positions, and the
    	// three switches must stay consistent.
    	if (defaultDateFormat > 0)
    	{
    		switch (defaultDateFormat)
    		{
    		case 1:
    			pos = 0;
    			break;
    		case 2:
    		case 3:
    			pos = 1;
    			break;
    		}
    	}
    	
        return pos;
    }
    
    /**
     * Get Position of Year for this locale where 0 is beginning and 2 is the end
     * @return year position
     */
    public int getYearPos()
    {
    	int pos = Integer.parseInt(resource.lookup("Year_Position"));
    	if (defaultDateFormat > 0)
    	{
    		switch (defaultDateFormat)
    		{
    		case 1:
    		case 2:
    			pos = 2;
    			break;
    		case 3:
    			pos = 0;
    			break;
    		}
    	}
    	
        return pos;
    }
    
    /**
     * Get Position of day for this locale where 0 is beginning and 2 is the end
     * @return day position
     */
    public int getDatePos()
    {
        int pos = Integer.parseInt(resource.lookup("Date_Position"));
    	if (defaultDateFormat > 0)
    	{
    		switch (defaultDateFormat)
    		{
    		case 1:
    			pos = 1;
    			break;
    		case 2:
    			pos = 0;
    			break;
    		case 3:
    			pos = 2;
    			break;
    		}
    	}
    	
        return pos;
    }
    
    /**
     * The character that follows a month is only used for Asian locales.
     * @return gets the character that will follow a month
     */
    public String getAfterMonth()
    {
        return resource.lookup("after_month");
    }
    
    /**
     * The character that follows a year is only used for Asian locales.
     * @return gets the character that will follow a year
     */
    public String getAfterYear()
    {
    	// Only override 3, the year-first order, puts a suffix after the year, and it reuses the
    	// after_month entry.
    	if (defaultDateFormat == 3)
    		return resource.lookup("after_month");
    	
        return "";
    }
    
    /**
     * The character that follows a day is only used for Asian locales.
     * @return gets the character that will follow a day
     */
    public String getAfterDay()
    {
    	// With override 3 the day is last and takes no suffix; in every other case the after_month
    	// entry follows the day.
    	if (defaultDateFormat == 3)
    		return "";
    	
        return resource.lookup("after_month");
    }
    
    /**
     * Get the format of short DateFormat used for SimpleDateFormat
     * @return the short date format
     */
    public String getShortDatePattern()
    {
        return resource.lookup("Short_Date_Pattern");
    }

    /**
     * Get the format of medium DateFormat used for SimpleDateFormat
     * this format does not use representative integers for certain parts
     * of the date e.g. Month uses 'MMM' not '2'
     * @return the medium date format
     */
    public String getMediumDateFormat()
    {
        return resource.lookup("Medium_Date_Pattern");
    }
    
    /**
     * Get the dilimiter between short fiealds in DateFormat used for SimpleDateFormat
     * @return the dilimiter between short fields
     */
    public String getShortDateDilimiter()
    {
        return resource.lookup("Short_Date_Delimit");
    }

    /**
     * Get the dilimiter between date fiealds in Medium DateFormat used for SimpleDateFormat
     * @return the dilimiter between date fields in medium date
     */
    public String getMediumDateDilimiter()
    {
        return resource.lookup("Medium_Date_Delimit");
    }
    
    /**
     * Get the width of the tabs in a facet in combination with an overall factor
     * @return the tab width
     */
    public String getFacetTabWidth()
    {
        return resource.lookup("Facet_Tab_Width");
    }

    /**
     * Lookup a string that matches the key provided
     * @param key
     * @return value in property file, or the key itself if there is none
     */
    public String lookup(String key)
    {
    	// A missing key returns the key itself, so callers never receive null from this method.
    	String value = resource.lookup(key);
    	if (value == null)
    		value = key;
    	
    	return value;
    }

    /**
     * Returns locale specific font style
     * @return font style
     */
    public FontStyle getFontStyle()
    {
        return fontStyle;
    }
    
    /**
     * Each style pairs a font name with a flag for an enlarged size.
     */
    public static enum FontStyle
    {
        
        Standard ("Arial", false),
        Standard_Large ("Arial", true),
        Sinographic ("Microsoft Sans Serif", false),
        Sinographic_Large ("Microsoft Sans Serif", true);
        
        String font;
        boolean large;
    
        FontStyle(String font, boolean large)
        {
            this.font = font;
            this.large = large;
        }
        
        public String getFont()
        {
            return font;
        }
        
        public boolean isLarge()
        {
            return large;
        }
        
        /**
         * Determines the Font style for this locale
         * @param locale - may be null, giving the standard style
         * @return FontStyle
         */
        public static FontStyle getFontStyle(Locale locale)
        {
        	if (locale != null)
        	{
	        	//Chinese/Japanese
	            if (locale.getLanguage().equals("zh") || 
	              	 locale.getLanguage().equals("ja"))
	                  return Standard_Large;
	            else //Korean/Vietnamese
	            if (locale.getLanguage().equals("ko") || 
	              	 locale.getLanguage().equals("vi"))
	                  return Sinographic;
	            else //Thai
	            if (locale.getLanguage().equals("th"))
	                  return Sinographic_Large;
        	}
        	  
            return Standard;
        }
    }
}
