/*
 * Decodes one CCN alarm record from a block buffer and exposes its fields. The packed priority
 * byte is split into type, source, timing and level, and the size byte into magnitude and
 * precision. loadData must run first, because the getters read only what it stored. A record with
 * an empty device name counts as invalid, and the alarm history reader uses that to stop reading.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

public class CcnAlarm {
	
	private int datatable;
	private String tablename;
	
	private String deviceName;
	
	private byte buildingNumber;
	private byte alarmDescriptionIndex;
	private byte alarmControl;
	private int alarmPriority;
	private String variableName;
	private float variableValue;
	private float exceededLimit;
	private byte[] time;
	private byte[] date;
	private byte dataType;
	
	private int customerCode;
	private String text;
	
	private byte size_index;
	private byte control; 
	private byte units;
	

	/**
	 * Fields are read strictly in wire order, so adding or moving a read shifts every later field.
	 * The date, table number, table name and free text are read only when bytes remain after the
	 * customer code; otherwise date, tablename and text stay null.
	 */
	public void loadData(CcnBlock block) throws CommException {
		CcnBuffer buffer = block.getBuffer();
		buildingNumber = buffer.decodeByte();
		deviceName = buffer.decodeCharString(8);
		alarmDescriptionIndex = buffer.decodeByte();
		alarmControl = buffer.decodeByte();
	
		alarmPriority = buffer.decodeByte();
		variableName = buffer.decodeCharString(8);
		variableValue = buffer.decodeFloat();
		exceededLimit = buffer.decodeFloat();
		time = buffer.readBytes(2);

		dataType = buffer.readByte();
		size_index = buffer.readByte();
		control = buffer.readByte();
		units = buffer.readByte();

		customerCode = buffer.decodeInteger(2);

		if (buffer.hasMore()) {
			date = buffer.readBytes(3);
			datatable = buffer.decodeInteger(2);
			tablename = buffer.decodeCharString(8);
			text = buffer.decodeCharString(buffer.getBufferSize());
		}
	}

	public boolean isValid(){
		if (deviceName.length() > 0)
		{
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * Bit 7 of the priority byte: set gives 1, shown as Alert; clear gives 0, shown as Alarm.
	 */
	public int getAlarmType() {
		if ((alarmPriority & 0x80) == 0x80)
			return 1;
		else
			return 0;
	}
	
	public String getAlarmTypeAsString() {
		int type = getAlarmType();
		// A source field of 7 takes precedence over the type: priority 0xF5 gives RTN even though
		// bit 7 is set.
		if (isReturn())
			return "RTN";
		else if (type == 0)
			return "Alarm";
		else
			return "Alert";
	}
	
	public boolean isReturn(){
		return (alarmPriority & 0x70) == 0x70;
	};
	
	
	/**
	 * Bits 0 to 2: for 0xF5 this is 5, which getAlarmLevelAsText shows as Air Handler.
	 */
	public int getAlarmLevel() {
		return alarmPriority & 0x07;
	}
	
	public String getAlarmLevelAsText() {
		switch (getAlarmLevel())
		{
		case 0x00: return "Fire";
		case 0x01: return "Security";
		case 0x02:
		case 0x06: return "reserved";
		case 0x03: return "Boiler/Furnace";
		case 0x04: return "Chiller";
		case 0x05: return "Air Handler";
		case 0x07: return "Thermostat";
		default: return "Unknown:" + getAlarmLevel();
		}
	}

	/**
	 * Bits 4 to 6 shifted down: 0xF5 masks to 0x70 and shifts to 7, the same case isReturn tests.
	 */
	public int getAlarmSource() {
		int value = alarmPriority & 0x70;
		return (value >> 4);
	}
	
	public String getAlarmSourceAsText(){
		switch (getAlarmSource())
		{
		case 0x00: return "Fire/safety";
		case 0x01: return "Critical";
		case 0x02: return "Service";
		case 0x03:
		case 0x05: return "reserved";
		case 0x04: return "Maintenance";
		case 0x06: return "Control Loop Problem";
		case 0x07: return "Return";
		default: return "Unknown:" + getAlarmSource();
		}
	}
	
	/**
	 * Bit 3 of the priority byte; 0xF5 has it clear, so the timing is 0.
	 */
	public int getTiming(){
		if ((alarmPriority & 0x08) == 0x08)
			return 1;
		else
			return 0;
	}
	
	public String getTimingAsString() {
		if (getTiming() == 0){
			return "first time";
		} else{
			return "re-alarm";
		}
	}
	
	
	/**
	 * Built from the two stored time bytes, with the last two arguments zero.
	 */
	public CJTimeContent getTime(){
		return new CJTimeContent(time[0],time[1],0,0);
	}
	
    /**
     * Returns null when the record carried no date, and the no-argument CJDateContent when the
     * first date byte is zero. Otherwise the year comes from the third byte: above 50 maps into
     * the 1900s (99 gives 1999), and 50 or below maps into the 2000s (23 gives 2023).
     */
    public CJDateContent getDate()
	{
		CJDateContent dc = null;
		if (date == null)
			dc = null;
		else if (date[0] == (byte)0)
			dc = new CJDateContent();
		else {
			if ((date[2] & 0xFF) > 50) {
				dc = new CJDateContent((int)date[2] + 1900, date[0], date[1], CJDateContent.ANY);
			} else {
				dc = new CJDateContent((int)date[2] + 2000, date[0], date[1], CJDateContent.ANY);
			}
		}
		return dc;
	}
	
	public String getCustomText(){
		return text;
	}
	
	public int getIndexedText(){
		return (this.alarmDescriptionIndex);
	}
  
	public int getUnits() {
		return (units & 0xFF);
	}
  
	/**
	 * The whole size byte as an unsigned value; isDiscrete reads the control byte instead.
	 */
	public int getDiscrete() {
		return (size_index & 0xFF);
	} 
	
	/**
	 * Low nibble of the size byte: 0x32 gives precision 2, and getMagnitude gives 3 from the high
	 * nibble.
	 */
	public int getPrecision() {
		int field = size_index & 0x0F;
		return field;
	}
	
	public int getMagnitude() {
		int field = size_index & 0xF0;
		return ((field  >> 4));
	}
	
	public boolean isDiscrete() {
		return (control & 0x80) == 0x80;
	}
	
	public float getValue(){
		return this.variableValue;
	}

	public float getExceededLimit(){
		return this.exceededLimit;
	}

	public String getVariableName() { return variableName; }
	
	
	public String getTableName(){ return this.tablename; }
}
