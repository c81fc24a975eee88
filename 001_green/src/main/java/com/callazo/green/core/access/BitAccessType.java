/*
 * Type specifier for a single bit, read as one position token after the bit keyword and printed
 * back as, for example, bit,3. The position stays -1 when unset or unparsable.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public class BitAccessType extends NullAccessTypeImpl
{
	private int position = -1;

	public BitAccessType()
	{
		super(AccessType.ACCESS_TYPE_BIT);
	}

	public int getPosition()
	{
		return position;
	}

	public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException
	{
		try
		{
			position = Integer.parseInt(toks.nextToken());
		}
		catch (Throwable t)
		{
			position = -1;
			throw new InvalidAccessSpecifierException("Invalid bit access type format.  Should be 'bit,<position>'.  Was "+toks.toString());
		}
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(getType());
		result.append(",");
		result.append(position);
		return result.toString();
	}
}
