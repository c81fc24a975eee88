/*
 * Turns a one-byte NACK status from the CCN link into a CommException whose extra info is a
 * readable reason. The constructor stores the status, then statusToString maps it through a switch
 * and the result is attached with addInfo. When tracing is on, each conversion is also logged.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class NackException extends CommException
{
	/**
	 * Shared logger; its on flag decides whether statusToString logs anything.
	 */
	private static final CJTrace trace = new CJTrace(NackException.class);

	byte status;

	/**
	 * The status must be assigned before statusToString runs, because that method reads the field.
	 */
	public NackException(String msg, byte status){
		super(msg, 0);
		this.status = status;
		addInfo(statusToString());
	}

	/**
	 * Java bytes are signed, so each case casts its hex literal to byte to match, e.g. (byte)0xfe
	 * equals -2. Any status without a case keeps the "Unknown status" text, which prints the
	 * signed value: a status of 0x80 reads "Unknown status: -128".
	 */
	private String statusToString(){
		String reason = "Unknown status: " + status;
		switch(status){
			case (byte)0xfa: reason = "send ack06 01"; break;
			case (byte)0xfb: reason = "send ack 02"; break;
			case (byte)0xfc: reason = "Send no response"; break;
			case (byte)0xfd: reason = "Object found"; break;
			case (byte)0xfe: reason = "Object not found"; break;
			case (byte)0x01: reason = "Command not implemented"; break;
			case (byte)0x02: reason = "Insufficient Memory"; break;
			case (byte)0x03: reason = "Memory Failure"; break;
			case (byte)0x04: reason = "Table Not Defined"; break;
			case (byte)0x05: reason = "Point Not Found"; break;
			case (byte)0x06: reason = "Point already exists"; break;
			case (byte)0x07: reason = "Insufficient Priority"; break;
			case (byte)0x08: reason = "Point write protected"; break;
			case (byte)0x09: reason = "POC function does not exist"; break;
			case (byte)0x0a: reason = "Block is not defined"; break;
			case (byte)0x0b: reason = "Illegal table type"; break;
			case (byte)0x0c: reason = "Illegal Block Number"; break;
			case (byte)0x0d: reason = "Too many blocks"; break;
			case (byte)0x0e: reason = "Invalid Time"; break;
			case (byte)0x0f: reason = "Duplicate or null name"; break;
			case (byte)0x10: reason = "Access denied"; break;
			case (byte)0x11: reason = "value outside of limits"; break;
			case (byte)0x12: reason = "invalid conf parameter"; break;

			case (byte)0x13: reason = "No connection established"; break;
			case (byte)0x14: reason = "Source address table full"; break;
			case (byte)0x15: reason = "Connected to another number"; break;
			case (byte)0x16: reason = "Entry not defined"; break;
			case (byte)0x17: reason = "Invalid password"; break;
			case (byte)0x18: reason = "Modem hardware failure"; break;
			case (byte)0x19: reason = "SIM_SOM Eeprom failure"; break;

			case (byte)0x20: reason = "Unknown object type"; break;
			case (byte)0x21: reason = "Can not create this object type"; break;
			case (byte)0x22: reason = "Can not delete this object type"; break;
			case (byte)0x23: reason = "Object does not exist"; break;
			case (byte)0x24: reason = "Invalid parameter number"; break;
			case (byte)0x25: reason = "Invalid data"; break;
			case (byte)0x26: reason = "Too Many Parameters"; break;
			case (byte)0x27: reason = "Invalid function number"; break;

			case (byte)0x3d: reason = "IO Hardware failure"; break;
			case (byte)0x3e: reason = "Channel not responding"; break;
			case (byte)0x3f: reason = "Channel deconfigured"; break;
		}

		// Masking with 0xff logs the unsigned value instead, so that same 0x80 status is traced as
		// 128.
		if(trace.on)trace.info("NACK: status="+(status&0xff)+": "+reason);
		return reason;
	}
}
