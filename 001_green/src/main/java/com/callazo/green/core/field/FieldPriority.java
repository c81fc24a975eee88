/*
 * Named priority levels attached to field requests. Lookups by name or by number search the enums
 * array. Several levels share a number: 20 for DEFAULT, LOGIC, PROPERTIES and REPORT, and 29 for
 * PARSTAMP, PARUPLOAD and DOWNLOAD. A lookup by number therefore cannot single out one of those by
 * value alone.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;
import com.callazo.green.common.NumericConstant;

public class FieldPriority extends NumericConstant
{
	public static final FieldPriority DEFAULT = new FieldPriority("default", 20);
	public static final FieldPriority PARSTAMP = new FieldPriority("parstamp", 29);
	public static final FieldPriority PARUPLOAD = new FieldPriority("parupload", 29);
	public static final FieldPriority GRAPHICS = new FieldPriority("graphics", 10);
	public static final FieldPriority DOWNLOAD = new FieldPriority("download", 29);
	public static final FieldPriority LOGIC = new FieldPriority("logic", 20);
	public static final FieldPriority PROPERTIES = new FieldPriority("properties", 20);
	public static final FieldPriority REPORT = new FieldPriority("report", 20);	
	public static final FieldPriority FIELDACK = new FieldPriority("fieldack", 30);	
	
	/**
	 * Lookup table for fromString and fromInt; any constant added above must also be listed here
	 * to be found.
	 */
	private static final FieldPriority[] enums = { DEFAULT, PARSTAMP, GRAPHICS, DOWNLOAD, LOGIC, PROPERTIES, REPORT, PARUPLOAD, FIELDACK };

	private FieldPriority(String sVal, int iVal)
	{
		super(sVal, iVal);
	}

	
	public static FieldPriority fromString(String val) throws CJDataValueException 
	{
		return (FieldPriority) findConstant((Constant[]) enums, val);
	}

	public static FieldPriority fromInt(int val) throws CJDataValueException
	{
		return (FieldPriority) findConstant(enums, val);
	}

	/**
	 * Returns the same array the lookups search, in the order listed.
	 */
	public static FieldPriority[] getFieldPriority() 
	{
		return enums;
	}
}
