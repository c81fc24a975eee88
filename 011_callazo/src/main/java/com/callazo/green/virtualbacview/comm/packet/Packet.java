/*
 * Subclasses supply the payload bytes, and getPacket wraps them with the protected header fields
 * into an RnetPacket whose buffer holds that packet's own encoded bytes. computeCheckSum turns
 * whatever bytes a subclass returns from getCheckSumDataBytes into a two-character hex checksum.
 */
package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;

public abstract class Packet 
{
	protected byte frametype = BacviewConnectionConstants.BACVIEW6_BUTTON_REPORT;
	protected byte destinationAddress = (byte)0;
	protected byte sourceAddress = (byte)0;
	protected byte dataLength1 = (byte)0;
	protected byte dataLength2 = (byte)9;
	
	
	protected abstract byte[] getDataBytes();
	protected byte[] getCheckSumDataBytes(){return new byte[0];};

	public int getDelay(){return 0;}
	
	public RnetPacket getPacket()
	{
		// getDataBytes is called twice, once for the data and once for the length, so an override
		// must return the same length on each call.
		RnetPacket rnetPacket = new RnetPacket(frametype,destinationAddress,sourceAddress,getDataBytes(),getDataBytes().length);
		Buffer buf = new Buffer(rnetPacket.getBytes());
		rnetPacket.setBuffer(buf);
		return rnetPacket;
	}
	
	protected byte[] computeCheckSum()
	{
		int checkSum = 0;
		byte[] checkSumData = getCheckSumDataBytes();
		
		for(byte checkSumVariable:checkSumData)
			checkSum += (checkSumVariable & 0xFF);
		
		// The unsigned bytes are summed and only the low 8 bits are kept, written as two uppercase
		// hex ASCII digits. For example, a sum of 0x1A3 gives 'A' then '3', and an empty array
		// gives '0','0'.
		byte checkSum1 = (byte)((checkSum>>4) & 0x0F);
		checkSum1 = (byte)Character.toUpperCase(Character.forDigit((char)checkSum1,16));
		
		byte checkSum2 = (byte)(checkSum & 0x0F);
		checkSum2 = (byte)Character.toUpperCase(Character.forDigit((char)checkSum2,16));
		return new byte[]{checkSum1,checkSum2};
	}
}
