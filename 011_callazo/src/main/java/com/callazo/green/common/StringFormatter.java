package com.callazo.green.common;

/**
 * Provides methods for converting strings
 */ 

public class StringFormatter
{
	/**
	 * Shifts each character of a String by one in value: characters at even
	 * positions go down by one, characters at odd positions go up by one.
	 * @param in Incoming String to muddy.
	 * @return The passed String with modified characters.
	 */
	public static String muddy(String in)
	{
		StringBuffer buf = new StringBuffer(in);
		for (int i = 0; i < buf.length(); ++i)
		{
			if (i % 2 == 1)
				buf.setCharAt(i, (char) (buf.charAt(i) + 1));
			else
				buf.setCharAt(i, (char) (buf.charAt(i) - 1));
		}
		return buf.toString();
	}

	/**
	 * Performs the converse to the muddy method. Effectively decodes a muddy string
	 * @param in Muddied String.
	 * @return Original String.
	 */
	public static String clarify(String in)
	{
		StringBuffer buf = new StringBuffer(in);
		for (int i = 0; i < buf.length(); ++i)
		{
			if (i % 2 == 1)
				buf.setCharAt(i, (char) (buf.charAt(i) - 1));
			else
				buf.setCharAt(i, (char) (buf.charAt(i) + 1));
		}
		return buf.toString();
	}
}
