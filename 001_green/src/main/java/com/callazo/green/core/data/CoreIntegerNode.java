package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

/**
 * Implementation of IntegerData interface and of underlying node
 */
public class CoreIntegerNode extends WeakNode implements IntegerData
{
	/**
	 * Validates the string that would be assigned to a node.
	 *
	 * @param  attr                 the attribute to be validated
	 * @param  testStr              the string that might be assigned to the node
	 *
	 * @throws CJDataValueException if the string is not a valid value for this node
	 */
	public void validate(NodeAttribute attr, String testStr) throws CJDataValueException
	{
		super.validate(attr, testStr);

		// Only the VALUE attribute is range-checked here; other attributes and a null string pass
		// after the base check.
		if (attr != VALUE || testStr == null)
		{
			return;
		}

		final int val;
		try
		{
			// decode accepts hex and octal forms as well, so "0x10" validates as 16.
			val = Integer.decode(testStr);
		}
		catch (NumberFormatException ex)
		{
			throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: " + ex);
		}

		// Without a MINIMUM attribute this is Integer.MIN_VALUE, so only node types 327 and 336 or
		// an explicit attribute narrow it.
		if (val < getMinimum())
		{
			throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());
		}
		if (val > getMaximum())
		{
			throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());
		}

		// Resolution steps are counted from the minimum, or from 0 when none is set: min 5,
		// resolution 10 accepts 15 and 25 but rejects 20.
		if (hasResolution())
		{
			final int min = (hasMinimum()) ? getMinimum() : 0;
			final int testVal = val - min;
			// A stored resolution of 0 is reported as an invalid resolution before the modulo;
			// setResolution itself accepts 0.
			if (getResolution() == 0 || testVal % getResolution() != 0)
			{
				throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" + getResolution() + ")");
			}
		}
	}

	/**
	 * Convenience method to call setValueString(Integer.toString(val)).
	 *
	 * @param val int value to configure for the node
	 */
	public final void setValue(int val)
	{
		super.setValueString(Integer.toString(val));
	}

	public final void setTransientValue(int val)
	{
		super.setTransientValueString(Integer.toString(val));
	}

	/**
	 * Interprets the value as an integer.
	 *
	 * @return the integer representation of the value, or 0 if the value is empty.
	 * 
	 * @throws CJDataValueException indicates that the current value is missing or not numeric
	 */
	public final int getValue() throws CJDataValueException
	{
		// An empty but non-null value gets past this check and is read as 0 by parseValue.
		checkValueNotNull();
		return parseValue(getValueString());
	}

	/**
	 * Unlike getValue(), a null value yields the default, and a non-numeric value becomes an
	 * unchecked exception.
	 */
	public int getValue(int defaultVal)
	{
		try
		{
			String s = getValueString();
			return s == null ? defaultVal : parseValue(s);
		}
		catch (CJDataValueException e)
		{
			throw new CJRuntimeException(e.getMessage());
		}
	}

	final int getDbValue() throws CJDataValueException
	{
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	public final String getCanonicalValueString() throws CJDataValueException
	{
        return Integer.toString(getValue());
	}

	public final String getDbCanonicalValueString() throws CJDataValueException
	{
        return Integer.toString(getDbValue());
	}

	private int parseValue(String s) throws CJDataValueException
	{
		// Empty or null strings count as 0 rather than a format error.
		if (s == null || s.length() == 0)
		{
			return 0;
		}

		try
		{
			return Integer.decode(s);
		}
		catch (NumberFormatException ex)
		{
			throw new CJDataValueFormatException(getFullPath() + " cannot parseInt(" + s + ") : " + ex);
		}
	}

	public CoreIntegerNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

    /**
     * Gets the value of the Integer maximum attribute.
     * @return the maximum integer value allowed for this node.
     */
    public int getMaximum()
    {
        // Read first but ignored for types 327 and 336, whose fixed range wins over any stored
        // attribute.
        final int max = getIntAttribute(MAXIMUM, Integer.MAX_VALUE);

        // some node types have a fixed range
        switch (getNodeType())
        {
            // Node types 327 and 336 are limited to the signed 16-bit and 8-bit ranges.
            case 327:
                return 32767;
            case 336:
                return 127;
            default:
                return max;
        }
    }

    /**
     * Indicates if this object has a defined Maximum attribute.
     * @return true if this object has a defined Maximum attribute.
     */
    public boolean hasMaximum()
    {
        // Must stay consistent with getMaximum: the fixed-range types report a maximum even with
        // no attribute.
        if (hasAttribute(MAXIMUM))
        {
            return true;
        }

        switch (getNodeType())
        {
            case 327:
            case 336:
                return true;
            default:
                return false;
        }
    }

	/**
	 * Sets the value of the Integer maximum attribute.
	 * @param maximum new value to set the maximum attribute,
	 * @throws CJDataValueException indicates that the value is not valid for this data object
	 */
	public void setMaximum(int maximum) throws CJDataValueException
	{
	    setAttribute(MAXIMUM, Integer.toString(maximum));
	};

    /**
     * Gets the value of the Integer minimum attribute.
     * @return the minimum integer value allowed for this node.
     */
    public int getMinimum()
    {
        final int min = getIntAttribute(MINIMUM, Integer.MIN_VALUE);

        // Fixed lower bounds match the fixed upper bounds in getMaximum.
        switch (getNodeType())
        {
            case 327:
                return -32768;
            case 336:
                return -128;
            default:
                return min;
        }
    }

    /**
     * Indicates if this object has a defined Minimum attribute.
     * @return true if there is a minimum value set.
     */
    public boolean hasMinimum()
    {
        if (hasAttribute(MINIMUM))
        {
            return true;
        }

        switch (getNodeType())
        {
            case 327:
            case 336:
                return true;
            default:
                return false;
        }
    }

	/**
	 * Sets the value of the Integer minimum attribute.
	 * @param minimum new minimum value for the node
	 * @throws CJDataValueException indicates that the value is not valid for this data object
	 */
	public void setMinimum(int minimum) throws CJDataValueException
	{
	    setAttribute(MINIMUM, Integer.toString(minimum));
	};

    /**
     * Gets the value of the Integer Resolution attribute.
     * @return the resolution for this object.
     */
    public int getResolution()
    {
        return getIntAttribute(RESOLUTION, 1);
    }

    /**
     * Indicates if this object has an integer Resolution attribute set.
     * @return true if a Resolution value is set.
     */
    public boolean hasResolution()
    {
        return hasAttribute(RESOLUTION);
    }

	/**
	 * Sets the value of the Integer Resolution attribute.
	 * @param resolution new value for resolution
	 *
	 * @throws CJDataValueException indicates that the resolution is negative or not valid for this data object
	 */
	public void setResolution(int resolution) throws CJDataValueException
	{
	    // Zero is allowed here; validate then refuses every value as an invalid resolution.
	    if (resolution >= 0)
        {
		    setAttribute(RESOLUTION, Integer.toString(resolution));
        }
        else
        {
		    throw new CJDataValueException("Resolution " + resolution + " must be >= 0");
        }
	};
}
