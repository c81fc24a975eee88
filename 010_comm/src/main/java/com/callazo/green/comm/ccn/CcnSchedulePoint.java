/*
 * A single field of a time-schedule table that keeps its value as a string. setValue() flags block
 * 2 of the owning table as changed. decode() and encode() move the value to and from a CcnBuffer
 * using the encoding picked by getRawType(). Types 81, 87 and 80 get special handling for units,
 * limits or encoding.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

public class CcnSchedulePoint implements CcnTableRow {
	CcnTimeScheduleTable table;
	private String name;
	private byte dataType;
    String description;
       String value;


	public CcnSchedulePoint(final CcnTimeScheduleTable table, final String name,
							final byte dataType, final String description) {
		this.table = table;
		this.name = name;
		this.dataType = dataType;
        this.description = description;
        this.value = "";
    }


	public byte getType() {
		return getDataType();
	}


	public byte getDataType() {
		return dataType;
	}
	public String getDescription() {
		return description;
	}


	public String getValue() {
		return value;
	}

	/**
	 * Marks the owning table's block 2 as changed on every call, even when the value is the same.
	 */
	public void setValue(String value) {
		this.value = value;
		table.setBlockChanged(2);
	}


	public int getUnits() {
		return dataType==81 ? 81 : 0;
	}


	public boolean isSystemMetric() {
		return false;
	}




	public String getName() {
		return name;
	}

	public String getLowLimit() {
		return "0";
	}

	public String getHighLimit() {
		// Type 81 has the range 0 to 4; any other type uses the default high limit for its type.
		return (dataType==81) ? "4" : CcnDataType.useDefaultHighLimit(dataType);
	}


	public void decode(CcnBuffer buf) throws CommException {
		value = buf.decodeByType(getRawType(),(byte)0);
	}
	public void encode(CcnBuffer buf) throws CommException{
		buf.encodeByType(getRawType(), (byte)0, value);
	}

	// Maps the schedule data type to the buffer encoding type
	private int getRawType() {
		// For example, type 87 encodes as 12, type 80 as 0, and every other type, 81 included, as
		// 1.
		return dataType==87 ? 12
				: dataType==80 ? 0
				: 1;
	}
}
