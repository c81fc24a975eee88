/*
 * Lists the named unit conversions and other value adjustments that a PropertyOverride can carry,
 * each holding a method-name string and a readable display name. The enum only names conversions
 * and does no arithmetic itself. toString returns the method name rather than the display name, so
 * concatenation, as in PropertyOverride.toString, shows the method name while getDisplayName
 * supplies the label for people. Many quantities appear twice, once plain and once with a Unit
 * prefix, as separate constants.
 */
package com.callazo.opentools.publicapi.modelnumber;

/**
 * Constant order sets ordinal() and compareTo order, and values() returns constants in this order,
 * so inserting one shifts every later ordinal.
 */
public enum UnitConversion
{
	/**
	 * For each constant here the first argument repeats the identifier, which makes toString()
	 * equal name(); the square-inch pair below is the exception.
	 */
	convertFahrenheitToCelsius("convertFahrenheitToCelsius", "Fahrenheit to Celsius"),
	convertUnitFahrenheitToCelsius("convertUnitFahrenheitToCelsius", "Unit F to C"),
	convertFahrenheitToCelsiusDifferential("convertFahrenheitToCelsiusDifferential", "Fahrenheit to Celsius Differential"),
	convertUnitFahrenheitToCelsiusDifferential("convertUnitFahrenheitToCelsiusDifferential", "Unit F to C Differential"),
	convertFahrenheitPerHourToCelsiusPerHour("convertFahrenheitPerHourToCelsiusPerHour", "F/Hour to C/Hour"),
	convertUnitFahrenheitPerHourToCelsiusPerHour("convertUnitFahrenheitPerHourToCelsiusPerHour", "Unit F/Hour to C/Hour"),
	thermistorFahrenheitToCelsius("thermistorFahrenheitToCelsius", "Thermistor Fahrenheit to Celsius"),
	sensorDisplayResolutionOneToPointFive("sensorDisplayResolutionOneToPointFive", "Sensor Display Resolution 1 to 0.5"),

	convertBtuPerPoundToKiloJoulesPerKilogram("convertBtuPerPoundToKiloJoulesPerKilogram", "Btu Per Pound to KiloJoules Per Kilogram"),
	convertBtuPerPoundToKiloJoulesPerKilogramDifferential("convertBtuPerPoundToKiloJoulesPerKilogramDifferential", "Btu Per Pound to KiloJoules Per Kilogram Differential"),
	convertUnitBtuPerPoundToKiloJoulesPerKilogram("convertUnitBtuPerPoundToKiloJoulesPerKilogram", "Unit Btu Per Pound to KiloJoules Per Kilogram"),

	convertMBhToKW("convertMBhToKW", "MBtuh to Kilowatts"),
	convertUnitMBhToKW("convertUnitMBhToKW", "Unit MBtuh to kW"),
	convertBtuhToKW("convertBtuhToKW", "Btu/Hour to kW"),
	convertUnitBtuhToKW("convertUnitBtuhToKW", "Unit Btu/Hour to kW"),
	convertBtuToKWh("convertBtuToKWh", "Btu to kWh"),
	convertUnitBtuToKWh("convertUnitBtuToKWh", "Unit Btu to kWh"),

	convertInchOfWaterToPascal("convertInchOfWaterToPascal", "Inch Of Water to Pascal"),
	convertUnitInchOfWaterToPascal("convertUnitInchOfWaterToPascal", "Unit Inch Of Water to Pascal"),
	convertInchOfWaterToKiloPascal("convertInchOfWaterToKiloPascal", "Inch Of Water to KPa"),
	convertUnitInchOfWaterToKiloPascal("convertUnitInchOfWaterToKiloPascal", "Unit Inch Of Water to KPa"),

	convertCubicFeetPerHourToCubicMetersPerHour("convertCubicFeetPerHourToCubicMetersPerHour", "Cubic Feet per Hour to Cubic Meters per Hour"),
	convertUnitCubicFeetPerHourToCubicMetersPerHour("convertUnitCubicFeetPerHourToCubicMetersPerHour", "Unit Cubic Feet per Hour to Cubic Meters per Hour"),
	convertCubicFeetToCubicMeters("convertCubicFeetToCubicMeters", "Cubic Feet to Cubic Meters"),
	convertUnitCubicFeetToCubicMeters("convertUnitCubicFeetToCubicMeters", "Unit Cubic Feet to Cubic Meters"),
	convertGallonsToLiters("convertGallonsToLiters", "Gallons to Liters"),
	convertUnitGallonsToLiters("convertUnitGallonsToLiters", "Unit Gallons to Liters"),

	convertPsiToKpa("convertPsiToKpa", "PSI to kPa"),
	convertUnitPsiToKpa("convertUnitPsiToKpa", "Unit PSI to kPa"),

	convertCfmToLitersPerSecond("convertCfmToLitersPerSecond", "CFM to Liters Per Second"),
	convertUnitCfmToLitersPerSecond("convertUnitCfmToLitersPerSecond", "Unit CFM to Liter Per Second"),

	convertInchToCentimeter("convertInchToCentimeter", "Inch to Centimeter"),
	convertUnitInchToCentimeter("convertUnitInchToCentimeter", "Unit Inch to Centimeter"),

	/**
	 * Both method-name strings here end in a space, so toString() for these two constants returns
	 * that trailing space and does not equal name().
	 */
	convertSquareInchToSquareCentimeter("convertSquareInchToSquareCentimeter ", "Square Inch to Square Centimeter"),
	convertUnitSquareInchToSquareCentimeter("convertUnitSquareInchToSquareCentimeter ", "Unit Square Inch to Square Centimeter"),

	convertGpmToLitersPerMinute("convertGpmToLitersPerMinute", "GPM to Liters Per Minute"),
	convertUnitGpmToLitersPerMinute("convertUnitGpmToLitersPerMinute", "Unit GPM to Liter Per Minute"),

	convertGallonsPerHourToLitersPerHour("convertGallonsPerHourToLitersPerHour", "Gallons Per Hour to Liters Per Hour"),
	convertUnitGallonsPerHourToLitersPerHour("convertUnitGallonsPerHourToLitersPerHour", "Unit Gallons Per Hour to Liters Per Hour"),

	convertTonsRefrigerationToKw("convertTonsRefrigerationToKw", "Tons-Refrigeration to kW"),
	convertUnitTonsRefrigerationToKw("convertUnitTonsRefrigerationToKw", "Unit Tons-Refrigeration to kW"),

	convertSquareFootToSquareMeter("convertSquareFootToSquareMeter", "Square Feet to Square Meters"),
	convertUnitSquareFootToSquareMeter("convertUnitSquareFootToSquareMeter", "Unit Square Foot to Square Meter"),

	divideBy10("divideBy10", "Divide By 10"),
	divideBy100("divideBy100", "Divide By 100"),

	/**
	 * The semicolon after the last constant ends the constant list and is required before the
	 * constructor and fields.
	 */
	setToTrue("setToTrue", "Set to True");

	/**
	 * Enum constructors are implicitly private; each constant passes its two strings here once, at
	 * class initialization.
	 */
	private UnitConversion(String methodName, String displayName)
	{
		this.methodName = methodName;
		this.displayName = displayName;
	}

	/**
	 * Has no getter and is read only through toString.
	 */
	private String methodName;
	private String displayName;

	/**
	 * Returns the readable label, e.g. "PSI to kPa" for convertPsiToKpa.
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Replaces the default Enum.toString, which returns name(); callers that concatenate or print
	 * a constant get methodName instead.
	 */
	@Override
	public String toString()
	{
		return methodName;
	}
}
