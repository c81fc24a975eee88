/*
 * Stores a BACnet object identifier as text in the node's value string and converts it to and from
 * a single int through the BACnet helper class. Reads parse the current or database string. One
 * set of variants throws on a null value, and another returns a supplied default. The canonical
 * strings are that int formatted back, so any accepted spelling comes out in one form. Every
 * non-transient setter funnels into setValue(int), which stores the formatted int and arranges a
 * cache reset on commit for the session; the transient setter stores the string without arranging
 * that reset. Type and instance are read from, or merged into, the full identifier.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.main.Core;

@SuppressWarnings("unused")
public class CoreObjIdNode extends WeakNode
{

	// ------------------------------------------------------------------------
	public int getValue()
			throws CJDataValueException
	{
		checkValueNotNull();
		// checkValueNotNull throws before parsing, so stringToInt never sees a null here.
		return BACnet.stringToInt(getValueString());
	}

	// ------------------------------------------------------------------------
	public int getValue(int dvalue)
	{
		String valStr = getValueString();
		// A missing value yields the caller's default instead of an exception, but a present
		// string still goes to stringToInt as it is.
		if (valStr == null)
			return dvalue;
		return BACnet.stringToInt(valStr);
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getCanonicalValueString()
			throws CJDataValueException
	{
		// Parsing and then formatting normalizes the stored text, so two spellings of the same
		// identifier give the same canonical string.
		return BACnet.intToString(getValue());
	}

	// ------------------------------------------------------------------------
	public final String getCanonicalValueString(int dvalue)
	{
		return BACnet.intToString(getValue(dvalue));
	}

	// ------------------------------------------------------------------------
	// db value status
	// ------------------------------------------------------------------------
	int getDbValue()
			throws CJDataValueException
	{
		checkDbValueNotNull();
		return BACnet.stringToInt(getDbValueString());
	}

	// ------------------------------------------------------------------------
	int getDbValue(int dvalue)
	{
		String dbValStr = getDbValueString();
		if (dbValStr == null)
			return dvalue;
		return BACnet.stringToInt(dbValStr);
	}

	// ------------------------------------------------------------------------
	@Override
	public final String getDbCanonicalValueString()
			throws CJDataValueException
	{
		return BACnet.intToString(getDbValue());
	}

	// ------------------------------------------------------------------------
	public final String getDbCanonicalValueString(int dvalue)
	{
		return BACnet.intToString(getDbValue(dvalue));
	}

	// ------------------------------------------------------------------------
	public void setValue(int objid)
			throws CJDataValueException
	{
		setValueString(BACnet.intToString(objid));
		// Runs only after the new string has been stored; if setValueString throws, no reset is
		// arranged.
		Core.ensureResetCacheOnCommitHandler(getSession());
	}

	// ------------------------------------------------------------------------
	public final void setTransientValue(int objid)
	{
		super.setTransientValueString(BACnet.intToString(objid));
	}

	// ------------------------------------------------------------------------
	public void setValue(int type, int instance)
			throws CJDataValueException
	{
		setValue(BACnet.makeObjid(type, instance));
	}

	// ------------------------------------------------------------------------
	public void setValue(String type, int instance)
			throws CJDataValueException
	{
		setValue(BACnet.objectTypeStringToInt(type), instance);
	}

	// ------------------------------------------------------------------------
	public void setValue(String stringValue)
			throws CJDataValueException
	{
		// Delegates so that a string is parsed to an int and reformatted rather than stored as
		// typed.
		setValueFromString(stringValue);
	}

	// ------------------------------------------------------------------------
	public void setValueFromString(String stringValue)
			throws CJDataValueException
	{
		setValue(BACnet.stringToInt(stringValue));
	}

	// ------------------------------------------------------------------------
	public int getType()
	{
		try
		{
			return BACnet.getObjidType(getValue());
		}
		catch (CJDataValueException e)
		{
			// A null or unreadable value reports -1 instead of throwing, so callers cannot tell
			// "no value" from an error.
			return -1;
		}
	}

	// ------------------------------------------------------------------------
	public int getInstance()
	{
		try
		{
			return BACnet.getObjidInstance(getValue());
		}
		catch (CJDataValueException e)
		{
			return -1;
		}
	}

	// ------------------------------------------------------------------------
	public void setType(int type)
			throws CJDataValueException
	{
		// The current instance is kept; on a node with no value, getInstance gives -1 and that is
		// the instance passed on.
		setValue(type, getInstance());
	}

	// ------------------------------------------------------------------------
	public void setType(String type)
			throws CJDataValueException
	{
		setType(BACnet.objectTypeStringToInt(type));
	}

	// ------------------------------------------------------------------------
	public void setInstance(int instance)
			throws CJDataValueException
	{
		// Mirror of setType: the current type is kept, or -1 is used when the node has no value.
		setValue(getType(), instance);
	}

	// ------------------------------------------------------------------------
	@Override
	public void setAttribute(NodeAttribute attr, String value)
			throws CJDataValueException
	{
		// Base storage runs first, so a value it rejects throws before any cache reset is
		// arranged.
		super.setAttribute(attr, value);
		// only nodes stored in a tree (not XML-only nodes) need the cache reset
		if (getTreeType() != 0 && !getIsXMLOnlyNode())
			Core.ensureResetCacheOnCommitHandler(getSession());
	}

	// ------------------------------------------------------------------------
	public CoreObjIdNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}
}
