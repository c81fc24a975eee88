/*
 * Builds command frames for the CCN protocol and reads back a read-table reply, using one
 * CcnBuffer created with the parser. Each encode method appends a command byte and then its fields
 * to that buffer, so one parser instance is meant to hold a single command, whose bytes getData
 * returns. Commands pick their target in one of three ways: by table number, by a zero number
 * followed by an 8-character name, or by the FFFF marker followed by type and instance.
 * decodeReadTableResponse consumes the same buffer from its start.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class CcnCommandParser {
	private static final CJTrace trace = new CJTrace(CcnCommandParser.class);
	/**
	 * Shared by encoding and decoding; nothing in this class clears it, so a second encode call on
	 * the same parser appends a second command after the first.
	 */
	CcnBuffer buffer;

	public static final byte READ_TABLE_BLOCK = (byte)0x0B;
	public static final byte WRITE_TABLE_BLOCK = (byte)0x0C;
	public static final byte READ_OBJECT_DATA = (byte)0x22;
	public static final byte READ_VARIABLE = (byte)0x62;
	public static final byte WRITE_VARIABLE = (byte)0x63;
	public static final byte AUTO_VARIABLE = (byte)0x64;
	public static final byte CHANGE_TABLE_NAME = (byte) 0x10;

	public static final byte ALARM_PACKET = (byte) 0x1E;
	public static final byte READ_LIST = (byte) 0x75;
	
	public static final byte ACK02 = (byte)0x02;
	public static final byte ACK06 = (byte)0x06;
	public static final byte NACK = (byte)0x15;	

	public CcnCommandParser() {
		buffer = new CcnBuffer();
	}
	
	/* Utility routine to print messages as strings. */
	public static String getNameOfCommand(byte type){
		// Unlisted codes fall through to a numeric label; the mask turns a negative byte into
		// 0..255, e.g. (byte)0x80 gives "UNKNOWN:128".
		switch (type) {
			case READ_TABLE_BLOCK:		return "READ";
			case WRITE_TABLE_BLOCK:		return "WRITE";
			case READ_OBJECT_DATA:		return "OBJRD";
			case READ_VARIABLE:			return "RDVAR";
			case WRITE_VARIABLE:		return "FORCE";
			case AUTO_VARIABLE:			return "AUTO";
			case CHANGE_TABLE_NAME: 	return "CHGTBN";
			
			case READ_LIST:				return "LIST";
			
			case ACK02:					return "ACK02";
			case ACK06:					return "ACK06";
			case NACK:					return "NACK";
			
			case ALARM_PACKET:			return "ALARM";
		}
		return "UNKNOWN:"+((int)type & 0xFF);
	}
	
	public byte[] getData(){
		return buffer.getData();
	}

	public void encodeReadTableRequestByName(byte block, String name) throws CommException {
		// the table number is == 0, then use the table name.
		buffer.encodeByte(READ_TABLE_BLOCK);
		// A table number of 0 marks the name form: the block byte is followed by the name in an
		// 8-character field.
		buffer.encodeInteger(0, 2);
		buffer.encodeByte(block);
		buffer.encodeCharString(name, 8);
	}

	public void encodeReadList(byte block, byte[] directors, int table, byte instance, byte decision, float vdvaluea, byte[] configdata) throws CommException {
		buffer.encodeByte(READ_LIST);
		buffer.encodeByte(block);
		// Exactly four director bytes are taken from the array; configdata is then appended at its
		// full length, so the frame size follows that array.
		buffer.encodeBytes(directors, 0, 4);
		buffer.encodeInteger(table, 2);
		buffer.encodeByte(instance);
		buffer.encodeByte(decision);
		buffer.encodeFloat(vdvaluea);
		buffer.encodeBytes(configdata, 0, configdata.length);
	}

	public void encodeReadTableRequestByNumber(byte block, int number) throws CommException {
		buffer.encodeByte(READ_TABLE_BLOCK);
		buffer.encodeInteger(number, 2);
		buffer.encodeByte(block);
	}

	// FFFF block type# instance: table addressed by type and instance
	public void encodeReadTableRequest(byte block, byte instance, int type) throws CommException {
		buffer.encodeByte(READ_TABLE_BLOCK);
		// 65535 (FFFF) selects the form in which the table is addressed by its type and instance.
		buffer.encodeInteger(65535, 2); 
		buffer.encodeByte(block);
		buffer.encodeInteger(type, 2);
		buffer.encodeByte(instance);
	}

	public void encodeWriteTableRequestByName(byte block, String name, CcnBlock data) throws CommException {
		CcnBuffer bufferx = data.getBuffer();
		buffer.encodeByte(WRITE_TABLE_BLOCK);
		buffer.encodeInteger(0, 2);
		buffer.encodeByte(block);
		buffer.encodeCharString(name, 8);

		// The block's payload follows the header, using the buffer's size as the byte count.
		buffer.encodeBytes(bufferx.getData(), 0, bufferx.getBufferSize());
	}

	public void encodeWriteTableRequest(byte block, byte instance, int type, CcnBlock data) throws CommException {
		if (trace.detail) trace.info("->encodeWriteTableRequest(~, block) = " + data.getBuffer().toString());
		CcnBuffer bufferx = data.getBuffer();

		buffer.encodeByte(WRITE_TABLE_BLOCK);
		// A positive table number selects the short header (number and block). Otherwise the FFFF
		// header is written with type and instance, e.g. type 4 and instance 2 give FFFF, block,
		// 0004, 02.
		if (data.getTableNumber() > 0) {
			buffer.encodeInteger(data.getTableNumber(), 2);
			buffer.encodeByte(block);
		} else {
			buffer.encodeInteger(65535, 2);
			buffer.encodeByte(block);

			buffer.encodeInteger(type, 2);
			buffer.encodeByte(instance);
		}

		buffer.encodeBytes(bufferx.getData(), 0, bufferx.getBufferSize());
	}

	public void encodeWriteRoutingTableRequest(byte block, String name, byte[] mac, int myAddr, int action) throws CommException {
		buffer.encodeByte(WRITE_TABLE_BLOCK);
		buffer.encodeInteger(0, 2);
		buffer.encodeByte(block);
		// The routing entry uses the name-addressed write: an 8-character table name, then the
		// 6-byte MAC, this node's address in one byte, a fixed one-byte field, and the caller's
		// action in one byte.
		buffer.encodeCharString(name, 8);
		buffer.encodeBytes(mac, 0, 6);
		buffer.encodeInteger(myAddr, 1);
		buffer.encodeInteger(2, 1);
		buffer.encodeInteger(action, 1);
	}

	// 22 0009 0000 CCNENET 08 01 00
	public void encodeReadObjectData() throws CommException {
		buffer.encodeByte(READ_OBJECT_DATA);
		buffer.encodeInteger(9, 2);
		buffer.encodeInteger(0, 2);
		buffer.encodeCharString("CCNENET", 8);
		buffer.encodeByte((byte)8);
		buffer.encodeByte((byte)1);
		buffer.encodeByte((byte)0);
	}

	public void encodeReadVariable(int number) throws CommException {
		buffer.encodeByte(READ_VARIABLE);
		buffer.encodeInteger(number, 2);
	}

	// a number of zero selects the variable by name
	public void encodeReadVariable(String name) throws CommException {
		buffer.encodeByte(READ_VARIABLE);
		buffer.encodeInteger(0, 2);
		buffer.encodeCharString(name, 8);
	}

	public void encodeWriteVariable(int number, float value) throws CommException {
		buffer.encodeByte(WRITE_VARIABLE);
		buffer.encodeInteger(number, 2);
		buffer.encodeFloat(value);
	}

	// a number of zero selects the variable by name
	public void encodeWriteVariable(String name, float value) throws CommException {
		buffer.encodeByte(WRITE_VARIABLE);
		buffer.encodeInteger(0, 2);
		buffer.encodeCharString(name, 8);
		buffer.encodeFloat(value);
	}

	// 0x64 9888, where 9888 is the number.
	public void encodeAutoVariable(int number) throws CommException {
		buffer.encodeByte(AUTO_VARIABLE);
		buffer.encodeInteger(number, 2);
	}

	// 0x64 0000 CCNCSRV   pass in number of zero to use name. 
	public void encodeAutoVariable(String name) throws CommException {
		buffer.encodeByte(AUTO_VARIABLE);
		buffer.encodeInteger(0, 2);
		buffer.encodeCharString(name, 8);
	}

	public void encodeChangeTableName(int type, int instance, String name) throws CommException {
		buffer.encodeByte(CHANGE_TABLE_NAME);

		/*
		 * e.g. 10 FFFF 00 0004 02 CCNENET:
		 *   10      change table name command
		 *   FFFF    the instance- and type-number version is used instead of the table-number version
		 *   00      block
		 *   0004    table type
		 *   02      table instance
		 *   CCNENET new table name
		 */
		buffer.encodeInteger(65535, 2);
		// The block is always 0 here. The instance is cast to a byte, so only its low 8 bits are
		// sent; for example, 258 is sent as 2.
		buffer.encodeByte((byte)0);
		buffer.encodeInteger(type, 2);
		buffer.encodeByte((byte)instance);
		buffer.encodeCharString(name, 8);
	}

	public void encodeAck02() throws CommException {
		buffer.encodeByte(ACK02);
		buffer.encodeByte((byte)0x04);
	}   

	// Decoding is usually specific to the command because the returned values
	// vary too much. Users have to know the structure of the decoded info to
	// make sure it is correct.
	public CcnBuffer decodeReadTableResponse() throws CommException, NackException {
		// The first byte decides the outcome. After ACK06, a two-byte value and one more byte are
		// read and discarded, and the buffer is returned positioned at the data that follows. Any
		// other first byte is treated as a NACK, and the next byte is carried in the exception as
		// its code.
		byte x = buffer.decodeByte(); 
		byte y; 
		if (x == ACK06) {
			buffer.decodeInteger(2);
			y = buffer.decodeByte(); 
			return buffer; 
		} else {
			y = buffer.decodeByte();
			throw new NackException("Read Table by Instance failed with NACK", y);
		}
	}
}
