/*
 * Holds a BACnet value as a string plus its datatype code, with a null flag kept alongside; the
 * constructor and setters keep a null value and the NULL datatype together.
 */
package com.callazo.green.comm.bacnet.protocol;

public class BACnetAnyType
{
	private String value;
	private int datatype;
	private boolean nullFlag;

	public BACnetAnyType()
	{
		this(null, BACnet.BACNET_NULL);
	}

	public BACnetAnyType(String value, int datatype)
	{
		this.value = value;
		this.datatype = datatype;

		 // indicate not NULL type, when both datatype and value are properly set
		if (value == null || datatype == BACnet.BACNET_NULL)
		{
			// Example: ("5", BACNET_NULL) stores no value and sets the flag.
			this.value = null;
			this.datatype = BACnet.BACNET_NULL;
			nullFlag = true;
		}
		else
		{
			nullFlag = false;
		}
	}

	public boolean isNull()
	{
		return nullFlag;
	}
	
	public void setNull(boolean flag)
	{
		// Only the flag changes; getValue and getDatatype then report null while getValueString
		// still returns the stored string.
		nullFlag = flag;
	}
	

	public String getValueString()
	{
		return value;
	}

	public String getValue()
	{
		return (nullFlag ? null : value);
	}

	public void setValue(String value)
	{
		this.value = value;
		if (value == null)
		{
			datatype = BACnet.BACNET_NULL;
			nullFlag = true;
		} 
		else if (value != null && datatype == BACnet.BACNET_NULL)
			datatype = BACnet.BACNET_CHARACTER_STRING;	// silently force valid type 
	}

	public int getDatatype()
	{
		return (nullFlag ? BACnet.BACNET_NULL : datatype);
	}

	public byte getDatatypeAsByte()
	{
		// The cast keeps only the low 8 bits of the datatype.
		return (byte) getDatatype();
	}

	public void setDatatype(int datatype)
	{
		this.datatype = datatype;
		if (datatype == BACnet.BACNET_NULL)
		{
			value = null;
			nullFlag = true;
		}
		else if (datatype != BACnet.BACNET_NULL && value == null)
			value = "";
	}
}
