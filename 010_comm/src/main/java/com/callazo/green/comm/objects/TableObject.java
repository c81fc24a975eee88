/*
 * Base for a proprietary BACnet table object of type 773 that serves its labels, values, modes,
 * units, lows and highs as read-only arrays built from lists the subclass supplies. encodeProperty
 * reads those lists on each request and writes either the element count, every element, or one
 * element into the packet. Values, lows and highs are encoded element by element through the
 * subclass's encodeData. Only the object name can be written. Save and restore go through an
 * ObjectHelper built in setInstance, and decodePropertyRestore refills the subclass lists directly
 * when a normal write of an array property is refused.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.List;
import java.util.Properties;

public abstract class TableObject implements BACnetObjectEx, ISaveRestoreObject
{
    /**
     * object type
     */
    protected static final int proprietaryTableType = 773;
    /*
     * inherited properties
     */
    protected static final int propObjectIdentifier = 75;
    protected static final int propObjectName = 77;
    protected static final int propObjectType = 79;

    // table properties
    protected static final int propLabelValues = 3806;
    protected static final int propValues = 3807;
    protected static final int propTableType = 3812;
    protected static final int proplongTableHighsePropertyIdentifier = 3811;
    private static final int proplongTableLowsePropertyIdentifier = 3810;
    protected static final int propLongTableModes = 3808;
    protected static final int propLongTableUnits = 3809;

    /**
     * Rebuilt on every setInstance call so that it carries the current short name and instance;
     * decodeProperty asks it whether an id is supported so it can pick the error to return.
     */
    private ObjectHelper oh;

    
    /**
     * Stays empty until setObjectName, loadProperties, a write or a restore sets it.
     */
    private String objectName = "";

    /**
     * Replacing the instance also replaces the helper, so any state the earlier helper held is
     * dropped.
     */
    public void setInstance(int instance)
    {
        this.instance = instance;
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    private int instance;

    /**
     * getAllPropids returns these three ids followed by the seven optional ones, ten ids in all.
     */
    private short[] requiredPropidArray = { (short) propObjectIdentifier, (short) propObjectName, (short) propObjectType};

    private short[] optionalPropidArray = { (short) propTableType, (short) propLabelValues, (short) propValues, (short) propLongTableModes,
	    (short) propLongTableUnits, (short) proplongTableLowsePropertyIdentifier,
	    (short) proplongTableHighsePropertyIdentifier };


    public TableObject(int instance)
    {
	setInstance(instance);
    }
    
    public void setObjectName(String name)
    {
	objectName = name;
    }

    /**
     * encodeProperty reads these lists on every request, and decodePropertyRestore clears and
     * refills whatever they return. Each getter must therefore hand back the same modifiable list
     * the object keeps, or restored contents are lost.
     */
    public abstract List<String> getLabels();

    public abstract List<Object> getValues();

    public abstract List<Boolean> getModes();

    public abstract List<Integer> getUnits();

    public abstract List<Object> getLows();

    public abstract List<Object> getHighs();

    public abstract int getTableType();

    /**
     * The symbol is the prefix of the Properties keys that loadProperties reads, and it is also
     * passed to the ObjectHelper.
     */
    public String getShortName()
    {
	return BACnetObjectsSupported.getSymbol(getObjectType());
    }

    public int getObjectType()
    {
	return proprietaryTableType;
    }

    public int getInstance()
    {
	return instance;
    }

    public int getObjid()
    {
	return BACnet.makeObjid(getObjectType(), instance);
    }

    public String getName()
    {
	return objectName;
    }

    public short[] getAllPropids()
    {
	return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    public short[] getRequiredPropids()
    {
	return requiredPropidArray;
    }

    public short[] getOptionalPropids()
    {
	return optionalPropidArray;
    }

    /**
     * The key is built from the short name and the instance, so instance 5 reads
     * "<symbol>.5.name". A missing key sets the name to an empty string.
     */
    public void loadProperties(Properties p)
    {
	objectName = p.getProperty(getShortName() + "." + getInstance() + "." + "name", "");
    }

    /**
     * Encodes or decodes a single element of the values, lows or highs arrays. The restore loops
     * call decodeData until the data ends or a closing tag appears, so each call has to consume
     * exactly one element.
     */
    public abstract void encodeData(BACnetPacket p, Object value) throws CommException;
    
    public abstract Object decodeData(BACnetPacket p) throws CommException;

    /**
     * Array properties follow the BACnet index rule: 0 returns the element count, -1 returns every
     * element in order, and N returns element N counted from 1. An index past the list size is
     * refused with invalid-array-index.
     */
    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
	// Set by each array case; after the switch it decides whether an index other than -1 is
	// refused.
	boolean isArrayProperty = false;
	switch (propid)
	{
	    case propObjectIdentifier:
		p.encodeObjectId(-1, getObjid());
		break;
	    case propObjectName:
		p.encodeCharacterString(-1, objectName, (byte) BACnet.ANSI_X34);
		break;
	    case propObjectType:
		p.encodeEnumerated(-1, getObjectType());
		break;

	    // no priority array, relinquish default, write status
	    case propTableType:
		p.encodeEnumerated(-1, getTableType());
		break;
	    case propLabelValues:
	    {
		isArrayProperty = true;
		List<String> labels = getLabels();
		if (index == 0) // size
		    p.encodeUnsigned(-1, labels.size());
		else if (index == -1)
		    for (String s : labels)
			p.encodeCharacterString(-1, s, (byte) BACnet.ANSI_X34);
		else
		{
		    // Example: with labels ["A","B","C"], index 2 encodes labels.get(1), which is "B".
		    // Index 4, or any negative index other than -1, fails this check.
		    if (index < 1 || index > labels.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    String s = labels.get(index - 1);
		    p.encodeCharacterString(-1, s, (byte) BACnet.ANSI_X34);
		}
	    }
	    break;
	    case propValues:
	    {
		isArrayProperty = true;
		List<Object> values = getValues();
		if (index == 0) // size
		    p.encodeUnsigned(-1, values.size());
		else if (index == -1)
		    for (Object s : values)
			encodeData(p, s);
		else
		{
		    if (index < 1 || index > values.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    Object s = values.get(index - 1);
		    encodeData(p, s);
		}
	    }
	    break;
	    case propLongTableModes:
	    {
		isArrayProperty = true;
		List<Boolean> modes = getModes();
		if (index == 0) // size
		    p.encodeUnsigned(-1, modes.size());
		else if (index == -1)
		    for (Boolean s : modes)
			p.encodeBoolean(-1, s);
		else
		{
		    if (index < 1 || index > modes.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    p.encodeBoolean(-1, modes.get(index - 1));
		}
	    }
	    break;
	    case propLongTableUnits:
	    {
		isArrayProperty = true;
		List<Integer> units = getUnits();
		if (index == 0) // size
		    p.encodeUnsigned(-1, units.size());
		else if (index == -1)
		{
		    for (Integer s : units)
		    {
			// A null unit is written as BACnet Null rather than skipped, so every later element
			// keeps its array position.
			if (s == null)
			    p.encodeNull(-1);
			else
			    p.encodeEnumerated(-1, s);
		    }
		}
		else
		{
		    if (index < 1 || index > units.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    Integer s = units.get(index - 1);
		    if (s == null)
			p.encodeNull(-1);
		    else
			p.encodeEnumerated(-1, s);
		}
	    }
	    break;
	    case proplongTableLowsePropertyIdentifier:
	    {
		isArrayProperty = true;
		List<Object> lows = getLows();
		if (index == 0) // size
		    p.encodeUnsigned(-1, lows.size());
		else if (index == -1)
		    for (Object s : lows)
			encodeData(p, s);
		else
		{
		    if (index < 1 || index > lows.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    encodeData(p, lows.get(index-1));
		}
	    }
	    break;
	    case proplongTableHighsePropertyIdentifier:
	    {
		isArrayProperty = true;
		List<Object> highs = getHighs();
		if (index == 0) // size
		    p.encodeUnsigned(-1, highs.size());
		else if (index == -1)
		    for (Object s : highs)
			encodeData(p, s);
		else
		{
		    if (index < 1 || index > highs.size())
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
				null, -1, getObjid(), propid, index, -1);
		    encodeData(p, highs.get(index - 1));
		}
	    }
	    break;
	    default:
		throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
			null, -1, getObjid(), propid, index, -1);
	}
	// check for trying to write an index to a non-array property
	if (index != -1 && !isArrayProperty)
	    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
		    null, -1, getObjid(), propid, index, -1);
    }

    /**
     * Priority is ignored. The object name is the only property that can be written.
     */
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
	switch (propid)
	{
	    case propObjectName:
		objectName = p.decodeCharacterString(-1);
		if (index != -1)
		{
		    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
			    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, getObjid(), propid, index, -1);
		}
		break;
	    default:
		// A known property is refused as write-access-denied; an id this object does not support
		// is refused as unknown-property.
		if (oh.propertySupported(propid))
		    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null,
			    -1, getObjid(), propid, index, -1);
		else
		    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null,
			    -1, getObjid(), propid, index, -1);
	}
    }

    /**
     * None of this object's properties is a list, so both list services always fail.
     */
    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException
    {
	throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null,
		-1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException
    {
	throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null,
		-1, getObjid(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index)
    {
	// Only the three inherited properties have a text form; table properties fall through to the
	// placeholder text.
	switch (propid)
	{
	    case propObjectIdentifier:
		return BACnetDebug.tsObjid(getObjid());
	    case propObjectName:
		return objectName;
	    case propObjectType:
		return BACnetDebug.tsObjType(getObjectType());
	}
	return "(unknown property)";
    }

    // --------------------------- save/restore support
    // -------------------------------

    public void saveObject(Properties props)
    {
	oh.saveObjectHelper(props);
    }

    public void restoreObject(Properties props)
    {
	oh.restoreObjectHelper(props);
    }

    /**
     * Restores one saved property from pkt. The normal write path is tried first, and a refused
     * write is then handled by property id.
     */
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
    {
	try
	{
	    // Index -1 and priority -1 make this a plain whole-property write. The object name decodes
	    // without error; every other id throws and is handled in the catch below.
	    decodeProperty(pkt, pid, -1, -1);
	} catch (CommException e)
	{
	    switch (pid)
	    {
		// These ids are left as they are and their encoded data in pkt is not read.
		case propLabelValues:
		case propObjectIdentifier:
		case propObjectType:
		case propTableType:
		    break;
		case propValues:
		    getValues().clear();
		    // Elements are read until the packet runs out or the closing tag 3 ends the array, so
		    // an empty saved array leaves the list empty.
		    while (pkt.hasMore() && !pkt.isClose(3))
		    {
			Object val = decodeData(pkt);
			getValues().add(val);
		    }
		    break;
		case propLongTableModes:
		    getModes().clear();
		    while (pkt.hasMore() && !pkt.isClose(3))
		    {
			boolean b = pkt.decodeBoolean(-1);
			getModes().add(b);
		    }
		    break;
		case propLongTableUnits:
		    getUnits().clear();
		    while (pkt.hasMore() && !pkt.isClose(3))
		    {
			// Peeks at the next byte so that isTagType can test the element's tag before anything
			// is consumed; a Null tag restores a null unit and keeps the element positions that
			// encodeProperty wrote.
			pkt.peekByte();
			Integer val;
			if (pkt.isTagType((byte) BACnet.DATATYPE_NULL))
			{
			    pkt.decodeNull(-1);
			    getUnits().add(null);
			}
			else
			{
			    val = pkt.decodeEnumerated(-1);
			    getUnits().add(val);
			}
		    }
		    break;
		case proplongTableLowsePropertyIdentifier:
		    getLows().clear();
		    while (pkt.hasMore() && !pkt.isClose(3))
		    {
			Object val = decodeData(pkt);
			getLows().add(val);
		    }
		    break;
		case proplongTableHighsePropertyIdentifier:
		    getHighs().clear();
		    while (pkt.hasMore() && !pkt.isClose(3))
		    {
			Object val = decodeData(pkt);
			getHighs().add(val);
		    }
		    break;
		default:
		    // Unhandled ids are only reported on standard output, and the exception is not
		    // rethrown.
		    System.out.println("Property " + pid + " is not restored at this time.");
	    }
	}
    }
}
