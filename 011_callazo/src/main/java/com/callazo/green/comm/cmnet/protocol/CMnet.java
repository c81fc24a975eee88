package com.callazo.green.comm.cmnet.protocol;

/**
 * Used to hold CMnet constants that might be needed by multiple classes
 * in CMnet.
 */
public class CMnet {
	/** Object is a device **/
	public static final short OBJTYPE_DEVICE = 0x41;
	/** Object is a program **/
	public static final short OBJTYPE_PROGRAM = 0x42;
	/** Object is a control Object **/
	public static final short OBJTYPE_OBJECT = 0x43;

	/**
	  Convenience method to translate a text String to a CMnet integer type
	  @param objectTypeString The String representing the type of the object
					 This can either be one of "CDEV", "CPRG", "COBJ" or an
					 integer in String form
	  @return The resulting integer type or -1 on failure.
	**/
	public static int objectTypeStringToInt(String objectTypeString)
	{
		// Null and unknown text both give -1, so callers cannot tell them apart.
		if (objectTypeString == null)
		{
			return -1;
		}

		if (objectTypeString.equalsIgnoreCase("CDEV"))
			return OBJTYPE_DEVICE;
		else if (objectTypeString.equalsIgnoreCase("CPRG"))
			return OBJTYPE_PROGRAM;
		else if (objectTypeString.equalsIgnoreCase("COBJ"))
			return OBJTYPE_OBJECT;

		try
		{
			// Numeric text is passed through unchanged, so "65" yields 65, the same value as
			// "CDEV".
			return Integer.parseInt(objectTypeString);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	  Convenience method to translate a CMnet integer type to a text String
	  @param type The type of the object (an integer)
	  @return The resulting String type
	**/
	public static String objectTypeIntToString(int type)
	{
		switch(type)
		{
		case   OBJTYPE_DEVICE: /* (0x41) */ return "CDEV";

		case   OBJTYPE_PROGRAM /* (0x42) */  :	return "CPRG";

		case   OBJTYPE_OBJECT /* (0x43) */ :	 return "COBJ";

		default:
			// Types without a name print as decimal, which objectTypeStringToInt reads back to the
			// same number.
			return Integer.toString(type);
		}
	}

}
