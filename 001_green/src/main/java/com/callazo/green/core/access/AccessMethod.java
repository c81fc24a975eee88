/*
 * Defines the fixed set of access-method keywords as shared singleton constants, one per method
 * keyword used in access strings. Text is resolved to a constant by searching enums, so a keyword
 * always maps to one of these instances and callers can compare results with ==.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class AccessMethod extends Constant
{
	public final static AccessMethod ACCESS_METHOD_BFILE = new AccessMethod("bfile");
	public final static AccessMethod ACCESS_METHOD_BOBJ = new AccessMethod("bobj");
	public final static AccessMethod ACCESS_METHOD_BPROP = new AccessMethod("bprop");
	public final static AccessMethod ACCESS_METHOD_CMNET = new AccessMethod("cmnet");
	public final static AccessMethod ACCESS_METHOD_LNV = new AccessMethod("lnv");
	public final static AccessMethod ACCESS_METHOD_LCFG = new AccessMethod("lcfg");
	public final static AccessMethod ACCESS_METHOD_SUB = new AccessMethod("sub");
	public final static AccessMethod ACCESS_METHOD_CMEM = new AccessMethod("cmem");

	/**
	 * Search list for fromString and the array handed out by getAccessMethods; a constant left out
	 * here cannot be resolved from its keyword.
	 */
	private final static AccessMethod[] enums = {ACCESS_METHOD_BFILE, ACCESS_METHOD_BOBJ, ACCESS_METHOD_BPROP, ACCESS_METHOD_CMNET, ACCESS_METHOD_LNV, ACCESS_METHOD_LCFG, ACCESS_METHOD_SUB, ACCESS_METHOD_CMEM};

	private AccessMethod(String val)
	{
		super(val);
	}

	public static AccessMethod fromString(String val) throws CJDataValueException {
		return (AccessMethod) findConstant(enums, val);
	}

	public static AccessMethod[] getAccessMethods()
	{
		return enums;
	}
}
