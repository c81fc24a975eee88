/*
 * Defines the fixed set of access-type keywords as shared singleton constants, which are resolved
 * from text through the enums search list. AccessSpecifierImpl resolves only its six file-style
 * keywords through fromString. It builds the other types with dedicated classes; for example,
 * BitAccessType passes ACCESS_TYPE_BIT itself. The parser has no branch for bits or sub.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class AccessType extends Constant
{
	public final static AccessType ACCESS_TYPE_PAR = new AccessType("par");
	public final static AccessType ACCESS_TYPE_STAT = new AccessType("stat");
	public final static AccessType ACCESS_TYPE_OBJ = new AccessType("obj");
	public final static AccessType ACCESS_TYPE_PROP = new AccessType("prop");
	public final static AccessType ACCESS_TYPE_BIT = new AccessType("bit");
	public final static AccessType ACCESS_TYPE_BITS = new AccessType("bits");
	public final static AccessType ACCESS_TYPE_SUB = new AccessType("sub");
	public final static AccessType ACCESS_TYPE_ISPC = new AccessType("ispc");
	public final static AccessType ACCESS_TYPE_OSPC = new AccessType("ospc");
	public final static AccessType ACCESS_TYPE_BASE = new AccessType("base");
	public final static AccessType ACCESS_TYPE_CORE = new AccessType("core");
	public final static AccessType ACCESS_TYPE_FIELD = new AccessType("field");
	public final static AccessType ACCESS_TYPE_SPECIAL = new AccessType("special");

	/**
	 * Lookup list for fromString and the same array returned by getAccessTypes; a constant missing
	 * here cannot be parsed from its keyword.
	 */
	private final static AccessType[] enums = {ACCESS_TYPE_PAR, ACCESS_TYPE_STAT, ACCESS_TYPE_OBJ, ACCESS_TYPE_PROP, ACCESS_TYPE_BIT, ACCESS_TYPE_BITS, ACCESS_TYPE_SUB, ACCESS_TYPE_ISPC,ACCESS_TYPE_OSPC, ACCESS_TYPE_BASE, ACCESS_TYPE_CORE, ACCESS_TYPE_FIELD, ACCESS_TYPE_SPECIAL};

	private AccessType(String val)
	{
		super(val);
	}
	
	public static AccessType fromString(String val) throws CJDataValueException {
		return (AccessType) findConstant(enums, val);
	}
	
	public static AccessType[] getAccessTypes()
	{
		return enums;
	}
}
