/*
 * BACnet method for bfile access that adds a file offset after site, device and object, and parses
 * and prints it as a fourth token.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public class BACnetFileMethod extends BACnetMethod
{
	/**
	 * -1 means no offset; it is also restored when parsing fails.
	 */
	private int offset = -1;

	public BACnetFileMethod(CoreNode node, AccessType type)
	{
		super(node, AccessMethod.ACCESS_METHOD_BFILE, type);
	}

	public BACnetFileMethod(CoreNode node, AccessType type, int offset) {
		super(node, AccessMethod.ACCESS_METHOD_BFILE, type);
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append(",");
		result.append(offset);
		return result.toString();
	}

	public void fromString(StringTokenizer accessTokens)
			throws InvalidAccessSpecifierException {
		// A failure in either the three inherited tokens or the offset is rethrown with the bfile
		// format message.
		try {
			super.fromString(accessTokens);
			String test = accessTokens.nextToken();
			offset = Integer.parseInt(test);
		} catch (Throwable t) {
			offset = -1;
			throw new InvalidAccessSpecifierException("Access Method format invalid for 'bfile'.  Should be 'bfile,<site>,<device>,<object>,<offset>'. It was "+accessTokens.toString());
		}
	}
}
