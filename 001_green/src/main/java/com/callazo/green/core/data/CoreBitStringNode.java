package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJIO;

import java.util.List;

/**
 * A node whose value is a string of '0' and '1' characters, one character per bit.
 */
public class CoreBitStringNode extends WeakNode
{
	@Override
	public final void validate(NodeAttribute attr, String val) throws CJDataValueException
	{
		super.validate(attr, val);

		// A null value skips the length, character, mask and definition checks.
		if (attr == VALUE && val != null)
		{
			if (val.length() > getMaxBits())
				throw new CJDataValueRangeException("BitString of " + val.length() + " bits exceeds limit of " + getMaxBits() + " bits");
			CoreNode defNode = null;
			try
			{
				defNode = getCoreNodeAttribute(DEFINITION);
			}
			catch (CoreNotFoundException ex)
			{
				// no definition... nothing to do
			}

			String allowed = getAllowed();

			for (int i = 0; i < val.length(); i++)
			{
				final char c = val.charAt(i);

				if (c != '1' && c != '0')
					throw new CJDataValueFormatException("BitString \"" + val + "\" may contain only '0' and '1'");

				// A '1' beyond the end of the allowed mask is rejected; '0' bits are always
				// permitted.
				if (allowed != null)
					if (c == '1' && (i >= allowed.length() || allowed.charAt(i) != '1'))
						throw new CJDataValueRangeException("BitString \"" + val + "\" contains disallowed bits, mask is \"" + allowed + "\"");

				// Each set bit needs a definition child named by its offset, e.g. bit 3 requires
				// child "3".
				if (c == '1' && defNode != null)
				{
					CoreNode dispNode = null;
					try
					{
						dispNode = defNode.getChild(CJIO.numToString(i));
					}
					catch (CoreNotFoundException ex)
					{
						throw new CJDataValueRangeException("BitString \"" + val + "\" contains undefined bit at offset " + i);
					}
				}					
			}
		}
	}

	public final String getValue() throws CJDataValueException
	{
		checkValueNotNull();

		return getValueString();
	}

	final String getDbValue() throws CJDataValueException
	{
		checkDbValueNotNull();

		return getDbValueString();
	}

	/**
	 * @return Returns the same value as getValue since the value here will be a string of binary digits
	 * @throws CJDataValueException if something goes wrong with the node
	 */
	@Override
	public final String getCanonicalValueString() throws CJDataValueException
	{
		return getValue();
	}

	/**
	 * Same as getDbValue
	 * @param dvalue
	 * @return the database value
	 */
	public final String getDbCanonicalValueString(final int dvalue) throws CJDataValueException
	{
		return getDbValue();
	}

	/**
	 * Does the same as setValueString
	 * @param val
	 */
	public final void setValue(String val)
	{
		setValueString(val);
	}

	/**
	 * @param val the new value
	 */
	public final void setTransientValue(String val)
	{
		setTransientValueString(val);
	}

	/**
	 * @return the sorted list of definition nodes associated with the bits
	 * @throws CoreNotFoundException
	 */
	public final List getDefinitionSet() throws CoreNotFoundException
	{
		CoreNode defNode = getCoreNodeAttribute(DEFINITION);

		return CoreNode.sort(defNode.getChildrenByCategory(512));
	}

	/**
	 * Get the value of an individual bit in this datatype
	 * @param bit The bit to get
	 * @return The value of this bit (true == 1, false == 0)
	 */
	public boolean getBit(int bit)
	{
		if (bit >= 0 && bit < numBits())
		{
			// Bit 0 is the first character of the string, not the rightmost one.
			return getValueString().charAt(bit) == '1';
		}

		return false;
	}

	/**
	 * Set the value of an individual bit
	 * @param bit The bit to set
	 * @param enabled The value to set (true == 1, false == 0)
	 */
	public void setBit(int bit, boolean enabled)
	{
		if (bit >=0 && bit < numBits())
		{
			StringBuffer val = new StringBuffer(getValueString());
												val.setCharAt(bit, enabled ? '1' : '0');
			setValueString(val.toString());
		}
	}

	/**
	 * Allows the treatment of this datatype as a integer, mapping bit 0 to the Least significant bit
	 * of that integer
	 *
	 * @return An integer value for this bit string (up to 32 bit supported only)
	 */
	public int getIntegerValue()
	{
		int rval = 0;
		String s = getValueString();

		// this represents the limit on the string length/max bits
		final int limit = s.length() < 32 ? s.length() : 32;
		for (int i = 0; i < limit; i++)
		{
			if (s.charAt(i) == '1')
			{
				// A '1' at index 31 sets the sign bit and yields a negative result.
				rval |= 1 << i;
			}
		}
		
		return rval;
	}

	/**
	 * Get the number of bits in this datatype
	 * @return The number of bits
	 */
	public int numBits()
	{
		String value = getValueString();

		// A null value counts as zero bits, so getBit returns false and setBit does nothing.
		return value == null ? 0 : value.length();
	}

    public CoreBitStringNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	/**
	 * Gets the maxbits attribute of the Bit String object.
	 *
	 * @return The maximum number of bits allowed in the bit string (0x7FFFFFFF if unlimited).
	 */
	public final int getMaxBits()
	{
		return getIntAttribute(MAXBITS, Integer.MAX_VALUE);
	}

	/**
	 * Determines if a maxbits attribute is specified on this node.
	 *
	 * @return true if specified, false if not.
	 */
	public final boolean hasMaxBits()
	{
		return hasAttribute(MAXBITS);
	}

	/**
	 * Sets the maxbits attribute for the node.
	 * The maxbits attribute contains the maximum number of bits allowed in the bit string.
	 *
	 * @param maxbits The maximum bits.
	 * @throws CJDataValueException
	 *          If the value is invalid.
	 */
	public final void setMaxBits(int maxbits) throws CJDataValueException
	{
		if (maxbits < 0)
			throw new CJDataValueException("MaxBits " + maxbits + " must be >= 0");
		setAttribute(MAXBITS, Integer.toString(maxbits));
	}

	/**
	 * Gets the allowed attribute of the Bit String object.
	 *
	 * @return A string containing a binary mask of allowed bits.
	 */
	public final String getAllowed()
	{
		return getAttribute(ALLOWED);
	}

	/**
	 * Determines if an allowed attribute is specified on this node.
	 *
	 * @return true if specified, false if not.
	 */
	public final boolean hasAllowed()
	{
		return hasAttribute(ALLOWED);
	}

	/**
	 * Sets the allowed attribute for the node.
	 * The allowed attribute contains a binary mask of which bits are allowed in the string.
	 *
	 * @param allowed The binary mask.
	 * @throws CJDataValueException
	 *          If the mask is invalid.
	 */
	public final void setAllowed(String allowed) throws CJDataValueException
	{
		setAttribute(ALLOWED, allowed);
	}
}
