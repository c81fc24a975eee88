/*
 * Holds a float value as text and enforces its constraints, which are read from node attributes on
 * each call. validate parses a VALUE string and checks it against the minimum and maximum. It also
 * checks the value against a resolution grid when both numerator and denominator are set, and
 * against a count of decimal places when precision is set. Values are written through
 * floatToString and read through parseValue, which maps an empty string to 0 and "NaN" to
 * Float.NaN. Two node types carry fixed limits that override the MINIMUM and MAXIMUM attributes,
 * and one node type drops a trailing ".0" when formatting.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

@SuppressWarnings("unused")
public class CoreRealNode extends WeakNode
{

	@Override
	public void validate(NodeAttribute attr, String testStr)
					throws CJDataValueException
	{
		super.validate(attr, testStr);
		// Other attributes and a cleared value get only the base checks.
		if (attr != VALUE || testStr == null)
			return;

		float val = 0;
		try
		{
			// Only a CJRuntimeException from parseFloat becomes a format error; any value that
			// parses goes on to the range checks.
			val = parseFloat(testStr);
		}
		catch (CJRuntimeException ex)
		{
			throw new CJDataValueFormatException("value \"" + testStr +
							"\" is not a valid numeric format: " + ex);
		}

		// With no limits set the bounds are the float infinities, so only range attributes or the
		// fixed type limits can reject a value here.
		if (val < getMinimum())
			throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());
		if (val > getMaximum())
			throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());

		// resolution checks ...

		// 1) check resolution
		// lack of resolution just means no check
		if (hasResNumerator() && hasResDenominator())
		{
			// resolution = numerator / denominator, counted from the minimum
			float min = (hasMinimum() ? getMinimum() : 0.0f);
			// The grid is anchored at the minimum, so with minimum 0.1 and steps of 0.25 the
			// allowed values are 0.1, 0.35, 0.6 and so on.
			float num = getResNumerator();
			float den = getResDenominator();
			// Worked example: minimum 0, numerator 1, denominator 4 (steps of 0.25) and value 1.3
			// give 1.3 * 4 / 1 = 5.2, which rounds to 5 and maps back to 5 * 1 / 4 = 1.25. The gap
			// of 0.05 exceeds the default tolerance 0, so the value is rejected, while a tolerance
			// of 0.1 would accept it.
			float testVal = val - min;
			testVal = testVal * den / num;
			testVal = min + Math.round(testVal) * num / den;

			// 2) check tolerance: |rounded - val| <= tol
			if (Math.abs(testVal - val) > getResTolerance())
			{
				throw new CJDataValueRangeException("value \"" + val +
								"\" has an invalid resolution (" +
								num + "/" + den + "+-" + getResTolerance() + ")");
			}
		}

		// 3) precision check: at most "n" digits after the decimal point
		if (hasPrecision())
		{
			// e.g. precision 2 rejects 1.234, which has three decimal places; the places are
			// counted in the value's decimal form, so 0.15 passes.
			if (Float.isNaN(val) || Float.isInfinite(val) ||
				new java.math.BigDecimal(Float.toString(val)).stripTrailingZeros().scale() > getPrecision())
			{
				throw new CJDataValueRangeException("value \"" + val +
								"\" may only have " + getPrecision() +
								" significant digits");
			}
		}

	}

	// ------------------------------------------------------------------------
	public final void setValue(float val)
	{
		// Values go through floatToString, so the stored text already has this node type's
		// canonical form.
		super.setValueString(floatToString(val));
	}

	// ------------------------------------------------------------------------
	public final void setTransientValue(float val)
	{
		super.setTransientValueString(floatToString(val));
	}

	// ------------------------------------------------------------------------
	public final float getValue()
					throws CJDataValueException
	{
		checkValueNotNull();
		// After the null check, an empty string still reads as 0 through parseValue.
		return parseValue(getValueString());
	}

	// ------------------------------------------------------------------------
	// db value status

	final float getDbValue()
					throws CJDataValueException
	{
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getCanonicalValueString()
					throws CJDataValueException
	{
		return floatToString(getValue());
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getDbCanonicalValueString()
					throws CJDataValueException
	{
		return floatToString(getDbValue());
	}

	// ------------------------------------------------------------------------
	private float parseValue(String s)
					throws CJDataValueException
	{
		// Null or empty reads as 0 rather than failing.
		if (s == null || s.length() == 0)
			return 0.0f;

		// Checked before parseFloat, so "nan" in any letter case yields NaN.
		if (s.equalsIgnoreCase("NaN"))
			return Float.NaN;

		try
		{
			return parseFloat(s);
		}
		catch (CJRuntimeException ex)
		{
			throw new CJDataValueFormatException(ex.toString());
		}
	}


	// ------------------------------------------------------------------------
	private String floatToString(float f)
	{
		String str = Float.toString(f);
		// For this node type 3.0 is stored as "3" while 2.5 stays "2.5"; exponent forms such as
		// "1.0E10" do not end in ".0" and are left unchanged.
		if (getNodeType() == 340
						&& str.endsWith(".0"))
		{
			// chop trailing .0 for this node type
			str = str.substring(0, str.length() - 2);
		}
		return str;
	}

	// ------------------------------------------------------------------------
	public CoreRealNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	// ========================================================================
	// get/set attributes constraints
	// ========================================================================

	// ------------------------------------------------------------------------
	public float getMaximum()
	{
		float max = Float.POSITIVE_INFINITY;
		try
		{
			// An unparseable MAXIMUM attribute is ignored and leaves the bound at positive
			// infinity.
			if (hasAttribute(MAXIMUM))
				max = parseFloat(getAttribute(MAXIMUM));
		}
		catch (CJRuntimeException ex)
		{/*IGNORE*/}

		// fixed limits for these base types
		switch (getNodeType())
		{
			// These fixed limits are returned even when a MAXIMUM attribute gives a different
			// value.
			case 318:
				return 2047.9375f;
			case 319:
				return 15.94f;
		}
		return max;
	}

	// ------------------------------------------------------------------------
	public boolean hasMaximum()
	{
		// Must agree with getMaximum: the types with fixed limits report true even without the
		// attribute.
		if (hasAttribute(MAXIMUM))
			return true;
		switch (getNodeType())
		{
			case 318:
			case 319:
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	public void setMaximum(float maximum)
					throws CJDataValueException
	{
		// Stored through floatToString, so the limit is kept in the same text form as values.
		setAttribute(MAXIMUM, floatToString(maximum));
	}

	// ------------------------------------------------------------------------
	public float getMinimum()
	{
		float min = Float.NEGATIVE_INFINITY;
		try
		{
			// An unparseable MINIMUM attribute is ignored and leaves the bound at negative
			// infinity.
			if (hasAttribute(MINIMUM))
				min = parseFloat(getAttribute(MINIMUM));
		}
		catch (CJRuntimeException ex)
		{/*IGNORE*/}

		// fixed limits for these base types
		switch (getNodeType())
		{
			// As with the maximum, these fixed limits take precedence over a MINIMUM attribute.
			case 318:
				return -2048.0f;
			case 319:
				return 0.0f;
		}
		return min;
	}

	// ------------------------------------------------------------------------
	public boolean hasMinimum()
	{
		if (hasAttribute(MINIMUM))
			return true;
		switch (getNodeType())
		{
			case 318:
			case 319:
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	public void setMinimum(float minimum)
					throws CJDataValueException
	{
		setAttribute(MINIMUM, floatToString(minimum));
	}

	// ------------------------------------------------------------------------
	public float getResNumerator()
	{
		try
		{
			// A missing or unparseable numerator falls back to 1.
			if (!hasAttribute(RES_NUMERATOR))
				return 1.0f;
			return parseFloat(getAttribute(RES_NUMERATOR));
		}
		catch (CJRuntimeException ex)
		{
			return 1.0f;
		}
	}
	// ------------------------------------------------------------------------

	public boolean hasResNumerator()
	{
		return hasAttribute(RES_NUMERATOR);
	}

	// ------------------------------------------------------------------------
	public void setResNumerator(float resnumerator)
					throws CJDataValueException
	{
		if (resnumerator < 0)
			throw new CJDataValueException("ResNumerator " + resnumerator + " must be >= 0");
		setAttribute(RES_NUMERATOR, floatToString(resnumerator));
	}

	// ------------------------------------------------------------------------
	public float getResDenominator()
	{
		if (hasResDenominator())
		{
			// A missing denominator gives 1, but a CJRuntimeException from parseFloat is not
			// caught here and reaches the caller.
			return parseFloat(getAttribute(RES_DENOMINATOR));
		}
		return 1.0f;
	}

	// ------------------------------------------------------------------------
	public boolean hasResDenominator()
	{
		return hasAttribute(RES_DENOMINATOR);
	}

	// ------------------------------------------------------------------------
	public void setResDenominator(float resdenominator)
					throws CJDataValueException
	{
		if (resdenominator < 0)
			throw new CJDataValueException("ResDenominator " + resdenominator + " must be >= 0");
		setAttribute(RES_DENOMINATOR, floatToString(resdenominator));
	}

	// ------------------------------------------------------------------------
	public float getResTolerance()
	{
		try
		{
			// A missing or unparseable tolerance gives 0, so the rounded grid value must equal the
			// value exactly.
			if (!hasAttribute(RES_TOLERANCE))
				return 0.0f;
			return parseFloat(getAttribute(RES_TOLERANCE));
		}
		catch (CJRuntimeException ex)
		{
			return 0.0f;
		}
	}

	// ------------------------------------------------------------------------
	public boolean hasResTolerance()
	{
		return hasAttribute(RES_TOLERANCE);
	}

	// ------------------------------------------------------------------------
	public void setResTolerance(float tolerance)
					throws CJDataValueException
	{
		if (tolerance < 0)
			throw new CJDataValueException("Tolerance " + tolerance + " must be >= 0");
		setAttribute(RES_TOLERANCE, floatToString(tolerance));
	}

	// ------------------------------------------------------------------------
	public int getPrecision()
	{
		// Integer.MAX_VALUE is returned when the attribute is absent, but validate reads the
		// precision only when hasPrecision is true.
		return getIntAttribute(PRECISION, Integer.MAX_VALUE);
	}

	// ------------------------------------------------------------------------
	public boolean hasPrecision()
	{
		return hasAttribute(PRECISION);
	}

	// ------------------------------------------------------------------------
	public void setPrecision(int precision)
					throws CJDataValueException
	{
		// Zero is accepted and then admits only whole numbers.
		if (precision < 0)
			throw new CJDataValueException("Precision " + precision + " must be >= 0");
		setAttribute(PRECISION, Integer.toString(precision));
	}


}
