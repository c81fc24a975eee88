/*
 * Defines a fixed table of numeric unit codes, each carrying a US display key, a metric display
 * key and a linear rule that turns a US value into a metric one as slope times value plus offset.
 * findUnits resolves a code to its constant through the inherited findConstant lookup over the
 * enums array, and supplies a placeholder when that lookup fails. unitConvToMetric and
 * unitConvToUS apply that rule forward and backward to values held as strings, and return the text
 * untouched for units whose rule is the identity. The enums array is declared after all the
 * constants, so static initialization has created every entry before the array is built.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class CcnUnits
    extends NumericConstant
{
    /**
     * The rule is metric = M * US + C. For example, U_01 with M 0.5556 and C -17.78 maps 212 to
     * 117.7872 - 17.78 = 100.0072. The value dadjust is only stored and returned by
     * getDecimalAdjust, and neither conversion method reads it.
     */
    public CcnUnits(String textUS, String textM, int value, float M, float C, int dadjust)
    {
        // The superclass receives the two keys joined with nothing between them, so
        // "degrees_Fahrenheit" and "degrees_Celsius" become one name. Several codes therefore
        // share the same name and differ only by value.
        super(textUS + textM, value);
        this.textUS = textUS;
        this.textM = textM;
        slope = M;
        offset = C;
        decimalAdjust = dadjust;
    }

    /**
     * Gives slope 1 and offset 0, which both conversion methods test for. Units built this way
     * pass their values through as the original string, so even non-numeric text survives.
     */
    public CcnUnits(String textUS, String textM, int value)
    {
        super(textUS + textM, value);
        this.textUS = textUS;
        this.textM = textM;
        slope = 1.0f;
        offset = 0.0f;
        decimalAdjust = 0;
    }

    public int getDecimalAdjust()
    {
        return decimalAdjust;
    }

    /**
     * Picks the US key when isUS is true and the metric key otherwise. The result is a key string,
     * not formatted text.
     */
    public String getDisplayNameKey(boolean isUS)
    {
        if (isUS)
            return textUS;
        return textM;
    }


    /**
     * When the inherited lookup throws CJDataValueException, the exception is caught and a new
     * identity unit is returned instead. Its two keys are the decimal index wrapped in
     * underscores, so 0x17 gives "_23_". That placeholder is built again on every call and is
     * never added to enums.
     */
    static public CcnUnits findUnits(int index)
        throws CJDataValueException
    {
        try
        {
            return (CcnUnits) findConstant(enums, index);
        }
        catch (CJDataValueException e)
        {
            // Unknown unit: make one up, named after the index
            return new CcnUnits("_" + index + "_", "_" + index + "_", index);
        }
    }

    /**
     * Inverts the metric rule as US = (metric - C) / M. For example, 100 under U_01 gives (100 +
     * 17.78) / 0.5556, about 211.99. It never gives back exactly 212, because the factors are
     * rounded.
     */
    static public String unitConvToUS(String value, int unit)
        throws CJDataValueException
    {
        CcnUnits thisunit = findUnits(unit);
        float M = thisunit.slope;
        float C = thisunit.offset;
        // Identity units skip parsing entirely. When the slope is zero the value is also returned
        // unchanged, even if the offset is nonzero, which avoids dividing by zero.
        if ((M != 1.0f) || (C != 0.0f))
        {
            // Avoid divide by zero...
            if (M != 0.0f)
            {
                // The text is parsed with float precision and then widened to double, so the
                // result carries float rounding. Text that is not a number makes Float.parseFloat
                // throw NumberFormatException, which this method does not catch.
                double fvalue = Float.parseFloat(value);
                fvalue = (fvalue - C) / M;
                value = String.valueOf(fvalue);
            }
        }
        return value;
    }

    /**
     * Applies M * value + C. For example, 10 under U_09 (PSI to kilopascals) gives about 68.95,
     * and 1 under U_3F gives about 0.4719.
     */
    static public String unitConvToMetric(String value, int unit)
        throws CJDataValueException
    {
        CcnUnits thisunit = findUnits(unit);
        float M = thisunit.slope;
        float C = thisunit.offset;
        if ((M != 1.0f) || (C != 0.0f))
        {
            // No zero-slope guard is needed here because the rule only multiplies. A zero slope
            // would simply collapse every value to the offset.
            double fvalue = Float.parseFloat(value);
            fvalue = M * fvalue + C;
            // Double.toString switches to scientific notation below 0.001, so small results look
            // like "2.93E-4" rather than plain decimals. This happens, for example, with 1 under
            // U_27.
            value = String.valueOf(fvalue);
        }
        return value;
    }

    /**
     * These fields are package-private and are set only by the constructors. slope and offset
     * define the US-to-metric line, and decimalAdjust is carried along for callers of
     * getDecimalAdjust.
     */
    String textUS;
    String textM;
    float slope;
    float offset;
    int decimalAdjust;

    /**
     * Code 0 with no conversion. It is the first entry of enums.
     */
    public static final CcnUnits NONE = new CcnUnits("non_breaking_space", "non_breaking_space", 0);

    /**
     * Absolute temperatures use both a scale and a shift, so 32 becomes 0.5556 * 32 - 17.78, about
     * 0.00. The same pair of factors is repeated for codes 0x02, 0x07, 0x0B, 0x0C, 0x11, 0x16 and
     * 0x2D.
     */
    public static final CcnUnits U_01 = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x01, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_02 = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x02, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_03 = new CcnUnits("percent_symb", "percent_symb", 0x03);

    /**
     * One US unit maps to 248.84 metric units, with a decimal adjustment of -2.
     */
    public static final CcnUnits U_04 = new CcnUnits("inches_wc", "pascals", 0x04, 248.84f, 0.0f, -2);

    public static final CcnUnits U_05 = new CcnUnits("milliamperes", "milliamperes", 0x05);
    /**
     * Temperature differences use the scale only, with no offset, because a shift cancels out in a
     * difference. A 10-degree rise becomes 5.556.
     */
    public static final CcnUnits U_06 = new CcnUnits("delta_degrees_Fahrenheit", "delta_degrees_Celsius", 0x06, 0.5556f, 0.0f, 0);
    public static final CcnUnits U_07 = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x07, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_08 = new CcnUnits("delta_degrees_Fahrenheit", "delta_degrees_Celsius", 0x08, 0.5556f, 0.0f, 0);

    public static final CcnUnits U_09 = new CcnUnits("PSI", "kilopascals", 0x09, 6.895f, 0.0f, 0);

    public static final CcnUnits U_0A = new CcnUnits("volts", "volts", 0x0A);
    public static final CcnUnits U_0B = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x0B, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_0C = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x0C, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_0D = new CcnUnits("percent_symb", "percent_symb", 0x0D);
    public static final CcnUnits U_0E = new CcnUnits("inches_wc", "pascals", 0x0E, 248.84f, 0.0f, -2);
    public static final CcnUnits U_0F = new CcnUnits("milliamperes", "milliamperes", 0x0F);
    public static final CcnUnits U_10 = new CcnUnits("delta_degrees_Fahrenheit", "delta_degrees_Celsius", 0x10, 0.5556f, 0.0f, 0);
    public static final CcnUnits U_11 = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x11, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_12 = new CcnUnits("delta_degrees_Fahrenheit", "delta_degrees_Celsius", 0x12, 0.5556f, 0.0f, 0);
    public static final CcnUnits U_13 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x13);
    public static final CcnUnits U_14 = new CcnUnits("PSI", "kilopascals", 0x14, 6.895f, 0.0f, 0);
    public static final CcnUnits U_15 = new CcnUnits("percent_symb", "percent_symb", 0x15);
    public static final CcnUnits U_16 = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x16, 0.5556f, -17.78f, 0);

    public static final CcnUnits U_20 = new CcnUnits("us_gallons_per_minute", "liters_per_minute", 0x20, 3.785f, 0.0f, 0);
    public static final CcnUnits U_21 = new CcnUnits("us_gallons_per_hour", "liters_per_hour", 0x21, 3.785f, 0.0f, 0);
    public static final CcnUnits U_22 = new CcnUnits("us_kilogallons_per_minute", "cubic_meters_per_minute", 0x22, 3.785f, 0.0f, 0);
    public static final CcnUnits U_23 = new CcnUnits("us_kilogallons_per_hour", "cubic_meters_per_hour", 0x23, 3.785f, 0.0f, 0);

    public static final CcnUnits U_24 = new CcnUnits("PSIG", "kPag", 0x24, 6.895f, 0.0f, 0);

    /**
     * A slope of 0.4536 maps 100 to 45.36, and this entry carries a decimal adjustment of 1.
     */
    public static final CcnUnits U_25 = new CcnUnits("pounds_mass_per_hour", "kilograms_per_hour", 0x25, 0.4536f, 0.0f, 1);

    public static final CcnUnits U_26 = new CcnUnits("kilopounds_per_hour", "kilograms_per_hour", 0x26, 453.6f, 0.0f, -2);
    /**
     * The tiny slope makes 1000 become 0.293. The decimal adjustment of 3 is the largest in the
     * table.
     */
    public static final CcnUnits U_27 = new CcnUnits("btus_per_hour", "kilowatts", 0x27, 0.000293f, 0.0f, 3);
    public static final CcnUnits U_28 = new CcnUnits("megabtus_per_hour", "kilowatts", 0x28, 0.293f, 0.0f, 1);

    public static final CcnUnits U_29 = new CcnUnits("inches_wc", "millimeters_of_water", 0x29, 25.4f, 0.0f, -1);
    public static final CcnUnits U_2A = new CcnUnits("inches_of_mercury", "millimeters_of_mercury", 0x2A, 25.4f, 0.0f, -1);

    public static final CcnUnits U_2B = new CcnUnits("kilowatt_hours", "kilowatt_hours", 0x2B);
    public static final CcnUnits U_2C = new CcnUnits("kilowatts", "kilowatts", 0x2C);

    public static final CcnUnits U_2D = new CcnUnits("degrees_Fahrenheit", "degrees_Celsius", 0x2D, 0.5556f, -17.78f, 0);
    public static final CcnUnits U_2E = new CcnUnits("rh", "rh", 0x2E);

    public static final CcnUnits U_2F = new CcnUnits("amperes", "amperes", 0x2F);
    public static final CcnUnits U_30 = new CcnUnits("volts", "volts", 0x30);

    public static final CcnUnits U_31 = new CcnUnits("CFM", "cubic_meters_per_minute", 0x31, 0.02832f, 0.0f, 2);
    /**
     * This slope is the per-minute factor 0.02832 times 60, which gives 1.6992, so the same US key
     * yields an hourly metric figure.
     */
    public static final CcnUnits U_32 = new CcnUnits("CFM", "cubic_meters_per_hour", 0x32, 1.6992f, 0.0f, 2);

    public static final CcnUnits U_33 = new CcnUnits("feet_per_minute", "meters_per_second", 0x33, 0.00508f, 0.0f, 3);
    public static final CcnUnits U_34 = new CcnUnits("kilocubic_feet_per_minute", "cubic_meters_per_minute", 0x34, 28.32f, 0.0f, -1);
    public static final CcnUnits U_35 = new CcnUnits("kilocubic_feet_per_hour", "cubic_meters_per_hour", 0x35, 28.32f, 0.0f, -1);

    public static final CcnUnits U_36 = new CcnUnits("tons", "tons", 0x36, 0.907f, 0.0f, 0);
    public static final CcnUnits U_37 = new CcnUnits("tons_per_hour", "tons_per_hour", 0x37, 0.907f, 0.0f, 0);

    public static final CcnUnits U_38 = new CcnUnits("RPM", "RPM", 0x38);
    public static final CcnUnits U_39 = new CcnUnits("percent_Open", "percent_Open", 0x39);
    public static final CcnUnits U_3A = new CcnUnits("hours", "hours", 0x3A);
    public static final CcnUnits U_3B = new CcnUnits("us_gallons", "liters", 0x3B, 3.785f, 0.0f, 0);
    /**
     * This entry has both a scale and an offset, so 10 becomes 23.25 - 17.8 = 5.45. A zero input
     * does not stay zero; it gives -17.8.
     */
    public static final CcnUnits U_3C = new CcnUnits("btus_per_pound", "kilojoules_per_kilogram", 0x3C, 2.325f, -17.8f, 0);
    public static final CcnUnits U_3D = new CcnUnits("us_gallons_per_second", "liters_per_second", 0x3D, 3.785f, 0.0f, 0);
    public static final CcnUnits U_3E = new CcnUnits("square_feet", "square_meters", 0x3E, 0.0929f, 0.0f, 2);
    public static final CcnUnits U_3F = new CcnUnits("CFM", "liters_per_second", 0x3F, 0.4719f, 0.0f, 1);

    public static final CcnUnits U_40 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x40);
    public static final CcnUnits U_41 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x41);
    public static final CcnUnits U_42 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x42);
    public static final CcnUnits U_43 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x43);
    public static final CcnUnits U_44 = new CcnUnits("seconds", "seconds", 0x44);
    public static final CcnUnits U_45 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x45);
    public static final CcnUnits U_46 = new CcnUnits("hertz", "hertz", 0x46);

    public static final CcnUnits U_50 = new CcnUnits("minutes", "minutes", 0x50);
    public static final CcnUnits U_51 = new CcnUnits("hours", "hours", 0x51);
    public static final CcnUnits U_52 = new CcnUnits("RPM", "RPM", 0x52);

    public static final CcnUnits U_7C = new CcnUnits("non_breaking_space", "non_breaking_space", 0x7C);
    public static final CcnUnits U_7E = new CcnUnits("non_breaking_space", "non_breaking_space", 0x7E);
    public static final CcnUnits U_80 = new CcnUnits("non_breaking_space", "non_breaking_space", 0x80);

    public static final CcnUnits U_83 = new CcnUnits("percent_symb", "percent_symb", 0x83);
    public static final CcnUnits U_85 = new CcnUnits("milliamperes", "milliamperes", 0x85);
    public static final CcnUnits U_89 = new CcnUnits("PSI", "kilopascals", 0x89, 6.895f, 0.0f, 0);

    public static final CcnUnits U_8A = new CcnUnits("volts", "volts", 0x8A);

    public static final CcnUnits U_90 = new CcnUnits("kilowatts", "kilowatts", 0x90);
    public static final CcnUnits U_91 = new CcnUnits("kilowatt_hours_per_pulse", "kilowatt_hours_per_pulse", 0x91);
    public static final CcnUnits U_92 = new CcnUnits("pulses", "pulses", 0x92);
    public static final CcnUnits U_94 = new CcnUnits("percent_symb", "percent_symb", 0x94);
    public static final CcnUnits U_95 = new CcnUnits("volts", "volts", 0x95);
    public static final CcnUnits U_96 = new CcnUnits("us_kilogallons", "us_kilogallons", 0x96, 3.785f, 0.0f, 0);
    public static final CcnUnits U_97 = new CcnUnits("pounds_mass", "pounds_mass", 0x97, 0.4536f, 0.0f, 1);
    public static final CcnUnits U_98 = new CcnUnits("kilopounds", "kilopounds", 0x98, 453.6f, 0.0f, -2);
    public static final CcnUnits U_99 = new CcnUnits("btus", "btus", 0x99, 0.000293f, 0.0f, 3);
    public static final CcnUnits U_9A = new CcnUnits("megabtus", "megabtus", 0x9A, 0.293f, 0.0f, 1);
    public static final CcnUnits U_9B = new CcnUnits("cubic_feet", "cubic_feet", 0x9B, 0.02832f, 0.0f, 2);
    public static final CcnUnits U_9C = new CcnUnits("kilocubic_feet", "kilocubic_feet", 0x9C, 28.32f, 0.0f, -1);

    public static final CcnUnits U_A0 = new CcnUnits("uS", "uS", 0xA0);
    public static final CcnUnits U_A1 = new CcnUnits("pH", "pH", 0xA1);
    public static final CcnUnits U_A2 = new CcnUnits("usec", "usec", 0xA2);
    public static final CcnUnits U_A3 = new CcnUnits("feet", "meters", 0xA3, 0.30475f, 0.0f, 0);
    /**
     * A slope of 0.06308 is about 3.785 divided by 60, which turns a per-minute US figure into a
     * per-second metric one.
     */
    public static final CcnUnits U_A4 = new CcnUnits("us_gallons_per_minute", "liters_per_second", 0xA4, 0.06308f, 0.0f, 2);
    public static final CcnUnits U_A5 = new CcnUnits("inches_of_mercury", "kPag", 0xA5, 3.377f, 0.0f, 0);
    public static final CcnUnits U_A6 = new CcnUnits("tons", "kilowatts", 0xA6, 3.514f, 0.0f, 0);
    public static final CcnUnits U_A7 = new CcnUnits("tons", "kilocalories_per_minute", 0xA7, 50.4f, 0.0f, -1);
    public static final CcnUnits U_A8 = new CcnUnits("us_gallons", "us_gallons", 0xA8, 3.785f, 0.0f, 0);
    public static final CcnUnits U_A9 = new CcnUnits("tons", "tons", 0xA9, 0.907f, 0.0f, 0);

    public static final CcnUnits U_C0 = new CcnUnits("non_breaking_space", "non_breaking_space", 0xC0);
    public static final CcnUnits U_C1 = new CcnUnits("non_breaking_space", "non_breaking_space", 0xC1);
    public static final CcnUnits U_C2 = new CcnUnits("non_breaking_space", "non_breaking_space", 0xC2);
    public static final CcnUnits U_C3 = new CcnUnits("non_breaking_space", "non_breaking_space", 0xC3);

    public static final CcnUnits U_D0 = new CcnUnits("steps", "steps", 0xD0);
    public static final CcnUnits U_FE = new CcnUnits("non_breaking_space", "non_breaking_space", 0xFE);
    /**
     * Code 0xFF is an identity unit whose two keys are the same.
     */
    public static final CcnUnits U_FF = new CcnUnits("user_defined", "user_defined", 0xFF);

    /**
     * findUnits searches only this array, so a constant declared above but left out of it would
     * fall through to the placeholder. Entries are not in code order, since 0x39 and 0x40 to 0x45
     * appear before 0x3A.
     */
    private static final CcnUnits[] enums = {
            NONE, U_01, U_02, U_03, U_04, U_05, U_06, U_07, U_08, U_09,
            U_0A, U_0B, U_0C, U_0D, U_0E, U_0F, U_10, U_11, U_12, U_13,
            U_14, U_15, U_16, U_20, U_21, U_22, U_23, U_24, U_25,
            U_26, U_27, U_28, U_29, U_2A, U_2B, U_2C, U_2D, U_2E, U_2F, U_30,
            U_31, U_32, U_33, U_34, U_35, U_36, U_37, U_38,
            U_39, U_40, U_41, U_42, U_43, U_45,
            U_3A, U_3B, U_3C, U_3D, U_3E, U_3F, U_44, U_46,
            U_50, U_51, U_52, U_7C, U_7E, U_80, U_83, U_85, U_89,
            U_8A, U_90, U_91, U_92, U_94, U_95, U_96, U_97, U_98, U_99,
            U_9A, U_9B, U_9C, U_A0, U_A1, U_A2, U_A3, U_A4, U_A5, U_A6,
            U_A7, U_A8, U_A9, U_C0, U_C1, U_C2, U_C3,
            U_D0, U_FE, U_FF};

}
