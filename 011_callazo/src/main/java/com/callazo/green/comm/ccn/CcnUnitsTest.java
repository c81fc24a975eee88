/*
 * Defines a fixed table of unit codes, each pairing a US label with a metric label under one
 * integer code. Every constant is built through the NumericConstant constructor and also listed in
 * the enums array, which is the only table findUnits passes to the inherited findConstant lookup.
 * Callers turn a raw code into a constant with findUnits, then pick the label for the active
 * measurement system with getText. Codes are sparse: many values between 0 and 255 have no
 * constant, and what happens to them is decided by findConstant.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class CcnUnitsTest extends NumericConstant
{
	/**
	 * Code 0 with empty labels on both sides; U_13 (code 19) is the only other constant whose
	 * labels are both empty.
	 */
	public static final CcnUnitsTest NONE = new CcnUnitsTest("","", 0);
	/**
	 * The hex suffix of each constant name is its code, e.g. U_0A is 10, U_20 is 32 and U_FF is
	 * 255.
	 */
	public static final CcnUnitsTest U_01 = new CcnUnitsTest("dF","dC", 1);
	public static final CcnUnitsTest U_02 = new CcnUnitsTest("dF","dC", 2);
	public static final CcnUnitsTest U_03 = new CcnUnitsTest("%","%", 3);
	/**
	 * The backslash escapes a double-quote character that is part of the label itself, so the US
	 * label is four characters long.
	 */
	public static final CcnUnitsTest U_04 = new CcnUnitsTest("\"H2O","Pa", 4);
	public static final CcnUnitsTest U_05 = new CcnUnitsTest("ma","ma", 5);
	public static final CcnUnitsTest U_06 = new CcnUnitsTest("^F","^C", 6);
	public static final CcnUnitsTest U_07 = new CcnUnitsTest("dF","dC", 7);
	public static final CcnUnitsTest U_08 = new CcnUnitsTest("^F","^C", 8);
	public static final CcnUnitsTest U_09 = new CcnUnitsTest("PSI","KPA", 9);
	public static final CcnUnitsTest U_0A = new CcnUnitsTest("Volts","Volts", 10);
	public static final CcnUnitsTest U_0B = new CcnUnitsTest("dF","dC", 11);
	public static final CcnUnitsTest U_0C = new CcnUnitsTest("dF","dC", 12);
	public static final CcnUnitsTest U_0D = new CcnUnitsTest("%","%", 13);
	public static final CcnUnitsTest U_0E = new CcnUnitsTest("\"H2O","Pa", 14);
	public static final CcnUnitsTest U_0F = new CcnUnitsTest("ma","ma", 15);
	public static final CcnUnitsTest U_10 = new CcnUnitsTest("^F","^C", 16);
	/**
	 * Several codes share identical label pairs (U_01, U_02, U_07, U_0B, U_0C, U_11 and U_16 all
	 * use "dF"/"dC"), so only the integer code tells them apart.
	 */
	public static final CcnUnitsTest U_11 = new CcnUnitsTest("dF","dC", 17);
	public static final CcnUnitsTest U_12 = new CcnUnitsTest("^F", "^C", 18);
	public static final CcnUnitsTest U_13 = new CcnUnitsTest("","", 19);
	public static final CcnUnitsTest U_14 = new CcnUnitsTest("PSI","KPa", 20);
	public static final CcnUnitsTest U_15 = new CcnUnitsTest("%","%", 21);
	public static final CcnUnitsTest U_16 = new CcnUnitsTest("dF","dC", 22);						
	/**
	 * Codes 23 through 31 (0x17 to 0x1F) have no constant, so the table jumps from U_16 to U_20.
	 */
	public static final CcnUnitsTest U_20 = new CcnUnitsTest("GPM","l/min", 32);
	public static final CcnUnitsTest U_21 = new CcnUnitsTest("GPH","l/h", 33);
	public static final CcnUnitsTest U_22 = new CcnUnitsTest("KGPM","m3/min", 34);
	public static final CcnUnitsTest U_23 = new CcnUnitsTest("KGPH","m3/h", 35);
	public static final CcnUnitsTest U_24 = new CcnUnitsTest("PSIG","KPa", 36);
	public static final CcnUnitsTest U_25 = new CcnUnitsTest("LBS/HR","Kg/h", 37);
	public static final CcnUnitsTest U_26 = new CcnUnitsTest("KLBS/H","Kg/h", 38);
	public static final CcnUnitsTest U_27 = new CcnUnitsTest("BTU/H","KW", 39);
	public static final CcnUnitsTest U_28 = new CcnUnitsTest("MBTU/H","KW", 40);
	public static final CcnUnitsTest U_29 = new CcnUnitsTest("\"H2O","mm H2O", 41);
	public static final CcnUnitsTest U_2A = new CcnUnitsTest("\"HG","mm HG", 42);
	public static final CcnUnitsTest U_2B = new CcnUnitsTest("KWH","KWH", 43);
	public static final CcnUnitsTest U_2C = new CcnUnitsTest("KW","KW", 44);
	public static final CcnUnitsTest U_2D = new CcnUnitsTest("DEGF","DEGC", 45);
	public static final CcnUnitsTest U_2E = new CcnUnitsTest("%RH","%RH", 46);
	public static final CcnUnitsTest U_2F = new CcnUnitsTest("AMPS","AMPS", 47);
	public static final CcnUnitsTest U_30 = new CcnUnitsTest("VOLTS","VOLTS", 48);
	public static final CcnUnitsTest U_31 = new CcnUnitsTest("CFM","m3/min", 49);
	public static final CcnUnitsTest U_32 = new CcnUnitsTest("CFM","m3/h", 50);
	public static final CcnUnitsTest U_33 = new CcnUnitsTest("FPM","m/sec", 51);
	public static final CcnUnitsTest U_34 = new CcnUnitsTest("KCFM","m3/min", 52);
	public static final CcnUnitsTest U_35 = new CcnUnitsTest("KCFH","m3/h", 53);
	public static final CcnUnitsTest U_36 = new CcnUnitsTest("TONS","tons", 54);
	public static final CcnUnitsTest U_37 = new CcnUnitsTest("TONS/H","tons/h", 55);
	public static final CcnUnitsTest U_38 = new CcnUnitsTest("RPM","RPM", 56);
	public static final CcnUnitsTest U_39 = new CcnUnitsTest("%OPEN","%OPEN", 57);
	public static final CcnUnitsTest U_3A = new CcnUnitsTest("HOURS","HOURS", 58);
	public static final CcnUnitsTest U_3B = new CcnUnitsTest("GALS","LITRES", 59);
	public static final CcnUnitsTest U_3C = new CcnUnitsTest("BTU/lb","kJ/kg", 60);
	public static final CcnUnitsTest U_3D = new CcnUnitsTest("GPS","l/sec", 61);
	public static final CcnUnitsTest U_3E = new CcnUnitsTest("SQFT","m2", 62);
	public static final CcnUnitsTest U_3F = new CcnUnitsTest("CFM","l/sec", 63);
	/**
	 * Codes 64 to 67 and 69 are also skipped; the gaps continue through the rest of the table.
	 */
	public static final CcnUnitsTest U_44 = new CcnUnitsTest("sec","sec", 68);
	public static final CcnUnitsTest U_46 = new CcnUnitsTest("Hz","Hz", 70);
	public static final CcnUnitsTest U_50 = new CcnUnitsTest("min","min", 80);
	public static final CcnUnitsTest U_51 = new CcnUnitsTest("hours","hours", 81);
	public static final CcnUnitsTest U_52 = new CcnUnitsTest("rpm","rpm", 82);
	public static final CcnUnitsTest U_83 = new CcnUnitsTest("%","%", 131);								
	public static final CcnUnitsTest U_85 = new CcnUnitsTest("ma","ma", 133);
	public static final CcnUnitsTest U_89 = new CcnUnitsTest("PSI","KPa", 137);
	public static final CcnUnitsTest U_8A = new CcnUnitsTest("Volts","Volts", 138);
	public static final CcnUnitsTest U_90 = new CcnUnitsTest("kW","kW", 144);
	public static final CcnUnitsTest U_91 = new CcnUnitsTest("kWh/p","kWh/p", 145);
	public static final CcnUnitsTest U_92 = new CcnUnitsTest("pulses","pulses", 146);
	public static final CcnUnitsTest U_94 = new CcnUnitsTest("%","%", 148);											
	public static final CcnUnitsTest U_95 = new CcnUnitsTest("volts","volts", 149);
	public static final CcnUnitsTest U_96 = new CcnUnitsTest("KGals","KGals", 150);
	public static final CcnUnitsTest U_97 = new CcnUnitsTest("lbs","lbs", 151);
	public static final CcnUnitsTest U_98 = new CcnUnitsTest("Klbs","Klbs", 152);
	public static final CcnUnitsTest U_99 = new CcnUnitsTest("BTU","BTU", 153);
	public static final CcnUnitsTest U_9A = new CcnUnitsTest("MBTU","MBTU", 154);
	public static final CcnUnitsTest U_9B = new CcnUnitsTest("cu ft","cu ft", 155);
	public static final CcnUnitsTest U_9C = new CcnUnitsTest("K cu ft","K cu ft", 156);
	public static final CcnUnitsTest U_A0 = new CcnUnitsTest("uS","uS", 160);
	public static final CcnUnitsTest U_A1 = new CcnUnitsTest("pH","pH", 161);
	public static final CcnUnitsTest U_A2 = new CcnUnitsTest("usec","usec", 162);
	public static final CcnUnitsTest U_A3 = new CcnUnitsTest("feet","meters", 163);
	public static final CcnUnitsTest U_A4 = new CcnUnitsTest("gpm","1/sec", 164);
	public static final CcnUnitsTest U_A5 = new CcnUnitsTest("Hg","KPa", 165);
	public static final CcnUnitsTest U_A6 = new CcnUnitsTest("tons","kW", 166);
	public static final CcnUnitsTest U_A7 = new CcnUnitsTest("tons","kCal/m", 167);
	public static final CcnUnitsTest U_A8 = new CcnUnitsTest("Gals","Gals", 168);
	public static final CcnUnitsTest U_A9 = new CcnUnitsTest("Tons","Tons", 169);
	public static final CcnUnitsTest U_D0 = new CcnUnitsTest("steps","steps",208);
	/**
	 * Code 255 is the highest code defined; its label is the same in both systems.
	 */
	public static final CcnUnitsTest U_FF = new CcnUnitsTest("user defined","user defined",255);	

/**
 * Holds all 88 constants declared above in ascending code order; findUnits searches only this
 * array, so a new constant must also be added here or it can never be found by code.
 */
private static final CcnUnitsTest[] enums =
	{
		NONE, U_01, U_02, U_03, U_04, U_05, U_06,
		U_07, U_08, U_09, U_0A, U_0B, U_0C, U_0D,
		U_0E, U_0F, U_10, U_11, U_12, U_13, U_14,
		U_15, U_16, U_20, U_21, U_22, U_23, U_24,
		U_25, U_26, U_27, U_28, U_29, U_2A, U_2B,
		U_2C, U_2D, U_2E, U_2F, U_30, U_31, U_32,
		U_33, U_34, U_35, U_36, U_37, U_38, U_39,
		U_3A, U_3B, U_3C, U_3D, U_3E, U_3F, U_44,
		U_46, U_50, U_51, U_52, U_83, U_85, U_89,
		U_8A, U_90, U_91, U_92, U_94, U_95, U_96,
		U_97, U_98, U_99, U_9A, U_9B, U_9C, U_A0,
		U_A1, U_A2, U_A3, U_A4, U_A5, U_A6, U_A7,
		U_A8, U_A9, U_D0, U_FF
	};

	/**
	 * Label shown when getText is asked for US units.
	 */
	String textUS;
	/**
	 * Label shown when getText is asked for metric units.
	 */
	String textM;

	/**
	 * The name handed to NumericConstant is the two labels joined with no separator, e.g. "dF" and
	 * "dC" give "dFdC"; since label pairs repeat, that name is not unique across constants.
	 */
	public CcnUnitsTest(String textUS, String textM, int value) {
		super(textUS + textM, value);
		this.textUS = textUS;
		this.textM = textM;
	}

	/**
	 * Returns the US label when isUS is true and the metric label otherwise; for U_09 that is
	 * "PSI" versus "KPA".
	 */
	public String getText(boolean isUS) {
		if(isUS)
			return textUS;
		else
			return textM;
	}
	/**
	 * Passes the enums table and the code to the inherited findConstant and casts the result back
	 * to this type; a CJDataValueException may come from that lookup.
	 */
	public static CcnUnitsTest findUnits(int index) throws CJDataValueException {
		return (CcnUnitsTest) findConstant(enums, index);
	}

}
