/*
 * Holds an octet string as hex text, two characters per octet, and converts between that text and
 * byte arrays through CJIO. validate checks only VALUE strings, testing length against the octet
 * limit, then even length, then that every character is a hex digit. getValue and getDbValue parse
 * the current or database string into bytes and throw CJDataValueException when it is null or
 * badly formed. The canonical strings are those bytes turned back into text. The octet limit comes
 * from the MAXLENGTH attribute, except that two node types have fixed limits that override it.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJIO;

@SuppressWarnings("unused")
public class CoreOctetStringNode extends WeakNode
{

	@Override
	public final void validate(NodeAttribute attr, String val)
					throws CJDataValueException
	{
		super.validate(attr, val);

		// Other attributes and a cleared value get only the base checks.
		if (attr != VALUE || val == null)
			return;

		// ---------------------------------------------
		// validate hex string format

		// check length
		if (hasMaxLength() && val.length() > getMaxLength() * 2)
			throw new CJDataValueRangeException("Octed string of length " + val.length() +
							" exceeds limit of " + getMaxLength() + " octets (2 digit hex pairs)");

		// must be an even number of chars
		if ((val.length() % 2) != 0)
		{
			// A limit of 2 octets allows up to 4 characters, so "0A1B2" fails the length check
			// first, while "0A1" passes it and fails here for being odd.
			throw new CJDataValueFormatException("Octed string of length " + val.length() +
							" must be multiple of 2");
		}

		// ensure digits are only hex
		for (int i = 0; i < val.length(); i++)
		{
			// Character.digit with radix 16 accepts 0-9 and a-f in either case and returns -1
			// otherwise; for example "0G" fails at position 1.
			int n = Character.digit(val.charAt(i), 16);
			if (n < 0 || n >= 16)
			{
				throw new CJDataValueFormatException("Octed string \"" + val +
								"\" invalid at position " + i);
			}
		}
	}

	// ------------------------------------------------------------------------
	public final void setValue(String val)
	{
		// The string is stored as given, without the byte round trip the byte[] overload goes
		// through.
		setValueString(val);
	}

	// ------------------------------------------------------------------------
	public final void setValue(byte[] val)
	{
		setValueString(byteArrayToString(val));
	}

	// ------------------------------------------------------------------------
	public final void setTransientValue(byte[] val)
	{
		setTransientValueString(byteArrayToString(val));
	}

	// ------------------------------------------------------------------------
	public final byte[] getValue()
					throws CJDataValueException
	{
		String valStr = getValueString();
		if (valStr == null)
			throw new CJDataValueException("Value is null.");

		try
		{
			return stringToByteArray(valStr);
		}
		catch (NumberFormatException e)
		{
			// CJIO signals bad hex with the unchecked NumberFormatException, which is rethrown
			// here as the node's checked data error.
			throw new CJDataValueException("Value has bad format.");
		}
	}
	// ------------------------------------------------------------------------
	// db value

	final byte[] getDbValue()
					throws CJDataValueException
	{
		String dbValStr = getDbValueString();
		if (dbValStr == null)
			throw new CJDataValueException("Value is null.");

		try
		{
			return stringToByteArray(dbValStr);
		}
		catch (NumberFormatException e)
		{
			throw new CJDataValueException("Value has bad format :" + e.getMessage());
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getCanonicalValueString()
					throws CJDataValueException
	{
		byte[] buffer = getValue();
		// Converting to bytes and back makes the canonical text whatever CJIO.byteArrayToString
		// produces for those bytes, not the stored text itself.
		return byteArrayToString(buffer);
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getDbCanonicalValueString()
					throws CJDataValueException
	{
		byte[] buffer = getDbValue();
		return byteArrayToString(buffer);
	}


	// ------------------------------------------------------------------------
	public static final byte[] stringToByteArray(String s)
					throws NumberFormatException
	{
		return CJIO.stringToByteArray(s);
	}


	// ------------------------------------------------------------------------
	public static final String byteArrayToString(byte[] bytes)
	{
		return CJIO.byteArrayToString(bytes);
	}

	// ------------------------------------------------------------------------
	public CoreOctetStringNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	// ========================================================================
	// get/set attributes constraints
	// ========================================================================

	// ------------------------------------------------------------------------
	public final int getMaxLength()
	{
		// Without the attribute the limit is Integer.MAX_VALUE, and hasMaxLength then reports that
		// there is no limit.
		int maxLen = getIntAttribute(MAXLENGTH, Integer.MAX_VALUE);

		// fixed octet counts for these base types
		switch (getNodeType())
		{
			// These node types have fixed octet counts that take precedence over any MAXLENGTH
			// attribute.
			case 316:
				return 2;
			case 317:
				return 1;
		}
		return maxLen;
	}

	// ------------------------------------------------------------------------
	public final boolean hasMaxLength()
	{
		// Must stay in step with getMaxLength: every type given a fixed count there has to answer
		// true here.
		if (hasAttribute(MAXLENGTH))
			return true;

		// only if no length attribute default for the base type
		switch (getNodeType())
		{
			case 316:
			case 317:
				return true;
		}

		return false;
	}

	// ------------------------------------------------------------------------
	public final void setMaxLength(int maxlength)
					throws CJDataValueException
	{
		// Zero is accepted and, once set, lets only an empty string through validate.
		if (maxlength < 0)
			throw new CJDataValueException("max length " + maxlength + " must be >= 0");

		setAttribute(MAXLENGTH, Integer.toString(maxlength));
	}

}
