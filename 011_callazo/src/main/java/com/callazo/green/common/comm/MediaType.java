package com.callazo.green.common.comm;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

/**
 * A class to represent the type of network media being used.
 */
public class MediaType extends Constant
{
	// Defines constants for the valid media types
	public static final MediaType BACNET_IP   = new MediaType("bacnet/ip");
	public static final MediaType MS_TP       = new MediaType("ms/tp");
	public static final MediaType ARCNET      = new MediaType("arcnet");
	public static final MediaType ETHERNET    = new MediaType("ethernet");
	public static final MediaType UNKNOWN     = new MediaType("unknown");
	public static final MediaType CMNET       = new MediaType("cmnet");
	public static final MediaType CCN         = new MediaType("ccn");

	// Constants
	private static final MediaType[] enums = { BACNET_IP, MS_TP, ARCNET, ETHERNET, UNKNOWN, CMNET, CCN };


	/**
	 * Converts a String containing the human readable name of the
	 * media type to a MediaType object.  For convenience, the String
	 * can also be the first letter of the media type (e.g. "b" instead
	 * of "bacnet/ip").
	 * @param val The String containing the name of the MediaType.
	 * @return The MediaType object.
	 */
	public static MediaType fromString(String val)
	{
		try
		{
			if (val == null)
				return UNKNOWN;
			// Lower-cased first so lookups ignore case; uses the default locale.
			val = val.toLowerCase();
			// Only these four letters are short forms; other single letters fall through to the
			// full-name lookup and normally give UNKNOWN.
			if (val.length() == 1)
			{
				if (val.equals("b"))
				{
					return BACNET_IP;
				}
				if (val.equals("a"))
				{
					return ARCNET;
				}
				if (val.equals("m"))
				{
					return MS_TP;
				}
				if (val.equals("e"))
				{
					return ETHERNET;
				}
			}
			return (MediaType)findConstant(enums, val);
		}

		catch (CJDataValueException e)
		{
			return UNKNOWN;
		}
	}

	private MediaType(String val)
	{
		super(val);
	}

	/**
	 * Returns a String containing the name of this object
	 * @return The String representing this media type.
	 */
	@Override
	public String toString()
	{
		return stringForm;
	}

}
