package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;

/**
 * Acknowledge reply sent back to the controller with destination 0 and this unit's id as the
 * source. Its data is only the code and a carriage return.
 */
public class Acknowledge extends Packet
{
	public Acknowledge(byte bacviewId)
	{
		super();
		frametype = BacviewConnectionConstants.BACVIEW6_WRAPPER_RESPONSE;
		destinationAddress = 0;
		sourceAddress = bacviewId;
	}
	
	@Override
	protected byte[] getDataBytes()
	{
		return new byte[] { code, acknowledgeEnd };
	}
	
	/** 
	 * Specifies the time in milliseconds to wait before an acknowledge is sent.
	 */
	@Override
	public int getDelay()
	{
		return 1;
	}

	protected byte code = 'A';
	protected byte acknowledgeEnd = 13;
}
