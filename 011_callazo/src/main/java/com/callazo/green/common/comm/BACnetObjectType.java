package com.callazo.green.common.comm;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration represents the types of BACnet  Objects that ag knows how to work with.
 * It includes not only the defined BACnet types but some extra types used inside ag.
 */
public enum BACnetObjectType
{
	ANALOG_INPUT                ("AI" , 0),
	ANALOG_OUTPUT               ("AO" , 1),
	ANALOG_VALUE                ("AV" , 2),
	BINARY_INPUT                ("BI" , 3),
	BINARY_OUTPUT               ("BO" , 4),
	BINARY_VALUE                ("BV" , 5),
	AVERAGE                     ("AVG", 18),
	CALENDAR                    ("CAL", 6),
	COMMAND                     ("CMD", 7),
	DEVICE                      ("DEV", 8),
	EVENT_ENROLLMENT            ("EE" , 9),
	FILE                        ("FILE", 10),
	GROUP                       ("GRP", 11),
	LOOP                        ("LOOP",12),
	MULTISTATE_INPUT            ("MSI" ,13),
	MULTISTATE_OUTPUT           ("MSO" ,14),
	MULTISTATE_VALUE            ("MSV" ,19),
	NOTIFICATION_CLASS          ("NC", 15),
	PROGRAM                     ("PRG", 16),
	SCHEDULE                    ("SCH"  ,17),
	TRENDLOG                    ("TRN"  ,20),
	LIFE_SAFETY_POINT           ("LSP"  ,21),
	LIFE_SAFETY_ZONE            ("LSZ"  ,22),
	ACCUMULATOR                 ("ACC"  ,23),
	PULSE_CONVERTER             ("PUL"  ,24),
  TEST_AND_BALANCE            ("BTB", 768),
	TEST_AND_BALANCE_PD         ("BTB_PD", 769),
  TEST_AND_BALANCE_BYP        ("BYPASS_PD", 770),
  COLLECTOR                   ("COLLECTOR", 771),
  PROVIDER                    ("PROVIDER", 772),
	UNKNOWN                     ("UKN"  ,-1);

	private final String	typeAsString;
	private final int		typeAsNumber;

	BACnetObjectType(String typeAsString, int typeAsNumber)
	{
		this.typeAsString = typeAsString;
		this.typeAsNumber = typeAsNumber;
	}

	/**
	 * Returns the String abbreviation representation of this type.
	 * @return The abbreviation (such as "BI" instead of BINARY_INPUT).
	 */
	public String getTypeAsString()
	{
		return typeAsString;
	}

	/**
	 * Returns the number used for this object.
	 * @return The object type as a number, or -1 if there is no BACnet equivalent
	 */
	public int getTypeAsNumber()
	{
		return typeAsNumber;
	}

	/**
	 * Returns the <code>BACnetObjectType</code> object for a point type number.
	 * @param type The object type number.
	 * @return The object type if a match is found, otherwise <code>UNKNOWN</code>.
	 */
	public static BACnetObjectType get(int type)
	{
		// Linear scan in declaration order, so if two constants ever share a number the earlier
		// one wins; -1 returns UNKNOWN because that is its own number.
		for (BACnetObjectType baCnetObjectType : values())
		{
			if (baCnetObjectType.typeAsNumber == type)
				return baCnetObjectType;
		}
		return UNKNOWN;
	}

	/**
	 * Returns the <code>BACnetObjectType</code> object for a point type.
	 * @param type The object type as a short name (such as "BI").
	 * @return The object type if a match is found, otherwise <code>UNKNOWN</code>.
	 */
	public static BACnetObjectType get(String type)
	{
		// Legacy names are mapped first, so "BBI" resolves to BINARY_INPUT just like "BI";
		// matching is case-sensitive and an unmapped string is compared as given.
		type = convert(type);
		for (BACnetObjectType baCnetObjectType : values())
		{
			if (baCnetObjectType.typeAsString.equals(type))
				return baCnetObjectType;
		}
		return UNKNOWN;
	}

	/**
	 * Maps legacy short names to the abbreviations used by the constants above; every value must
	 * equal some constant's typeAsString or the alias lands on UNKNOWN.
	 */
	private static Map<String, String> aliases = new HashMap<String, String>();

	static
	{
		// Convert Windows Modbus Cyclo
		aliases.put("MI","MSI");
		aliases.put("MO","MSO");
		aliases.put("MV","MSV");

		// Convert from original Windows BACnet Cyclo
		aliases.put("BAI","AI");
		aliases.put("BAO","AO");
		aliases.put("BAV","AV");

		aliases.put("BBI","BI");
		aliases.put("BBO","BO");
		aliases.put("BBV","BV");
	}

	/**
	 * Converts the String to the abbreviated BACnet Object type used by this enum.
	 * @param value Object type as a fully windows modbus name (or pre-Modbus bacnet short name)
	 * @return  Object type as the short BACnet name (such as "BI").
	 */
	private static String convert(String value)
	{
		// A null value makes HashMap.get return null, so null passes through unchanged and
		// get(String) then finds no match.
		String alias = aliases.get(value);

		if (alias == null)
		{
			return value;
		}
		else
		{
			return alias;
		}
	}
}
