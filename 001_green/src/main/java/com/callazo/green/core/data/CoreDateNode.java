package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJRuntimeException;

import java.util.Calendar;

/**
 * Node holding a CJDateContent value, stored as its string form.
 */
public class CoreDateNode extends WeakNode implements CJDateContentData
{
    /**
     * Set the CJDateContent value for the Node.
     */
    public final void setValue( CJDateContent dc ) {
        // A null date clears the stored value rather than storing an empty string.
        if( dc == null )
            super.setValueString((String) null );
        else
            super.setValueString( dc.toString() );
    }

    /**
     * Set the transient CJDateContent value for the Node.
     */
    public final void setTransientValue( CJDateContent dc ) {
        if( dc == null )
            super.setTransientValueString((String) null );
        else
            super.setTransientValueString( dc.toString() );
    }

    /**
     * Override the validate(String) method to add the CJDateContent
     * specific syntax checking.
     */
    @Override
	public final void validate( NodeAttribute attr, String s ) throws CJDataValueException {
        super.validate( attr, s );
        // Only VALUE is syntax checked; other attributes rely on the base validation alone.
        if( attr == VALUE && s != null ) {
            try {
                CJDateContent dc = new CJDateContent();
                dc.parse( s );
            } catch( Exception ex )
            {
                // The parse failure cause is dropped; only the offending string is reported.
                throw new CJDataValueFormatException("Invalid date value \"" + s + "\"");
            }
        }
    }

    /**
     * Get the current CJDateContent value for the Node, or null if there is no value.
     */
    public final CJDateContent getValue() throws CJDataValueException {
        // getValueString is read twice; both reads must agree for the null check to hold.
        if (getValueString() == null)
            return null;
        return parseValue(getValueString());
    }

	public CJDateContent getValue(CJDateContent defaultVal)
	{
		try
		{
			String s = getValueString();
			// Unlike getValue(), a corrupt stored value here becomes an unchecked
			// CJRuntimeException.
			return s == null? defaultVal : parseValue(s);
		} catch(CJDataValueException e)
		{
			throw new CJRuntimeException(e.getMessage());
		}
	}

	final CJDateContent getDbValue() throws CJDataValueException {
        if (getDbValueString() == null)
            return null;
        return parseValue( getDbValueString() );
    }

    /**
     * get the canonically formatted value as a string.
     *
     * @return the canonically formatted value string of the Node
     * @throws com.callazo.green.common.CJDataValueException
     *          if the value is not a valid DateContent string
     */
    public final String getCanonicalValueString() throws CJDataValueException
    {
        // getValue parses the string twice; each call builds a new CJDateContent.
        if (getValue() == null)
            return null;
        else
            return getValue().toString();
    }

    /**
     * get the canonically formatted value from the database.
     */
    public final String getDbCanonicalValueString() throws CJDataValueException {
        if (getDbValue() == null)
            return null;
        else
            return getDbValue().toString();
    }

    /**
     * Parses a stored date string. A null or empty string gives an empty CJDateContent.
     */
    private CJDateContent parseValue(String soVal) throws CJDataValueException {
        CJDateContent rval = new CJDateContent();
        try {
            // An empty string is not null, so getValue returns an empty CJDateContent for it, not
            // null.
            if( soVal == null || soVal.length() == 0 )
                return rval;
            return rval.parse( soVal );
        } catch( Exception ex )
        {
            throw new CJDataValueFormatException("Database contains corrupt date value \"" + soVal + "\" for " + this);
        }
    }

    /**
     * get day of week representation compatible with java.util.Calendar
     * @param cal Calendar reference
     * @return CJDateContent day of week integer, or -1 if the Calendar's DAY_OF_WEEK has no match
     */
    public static int getCompatibleDayOfWeek(Calendar cal)
    {
        final int calendarDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // The index into JavaUtilCalendayDaysOfWeek is the CJDateContent day number returned.
        for (int i = 0; i < CJDateContent.JavaUtilCalendayDaysOfWeek.length; i++) {
           if (calendarDayOfWeek == CJDateContent.JavaUtilCalendayDaysOfWeek[i]) return i;
        }

        return -1;
    }

    public CoreDateNode( CoreDataSession session, DbNodeData data )
    {
        super (session, data );
    }

}
