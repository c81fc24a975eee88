package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;

/**
 * Negative acknowledge reply: 'N', a two-character error code, then a carriage return. It uses the
 * same frame type as Acknowledge.
 */
public class NoAcknowledge extends Packet
{

	public NoAcknowledge(NoAcknowledgementCode noAcknowledgementCode, byte bacviewId)
	{
		super();
		
		frametype = BacviewConnectionConstants.BACVIEW6_WRAPPER_RESPONSE;
		destinationAddress = 0;
		sourceAddress = bacviewId;
		
		// The code must supply at least two bytes. Only the first two are sent.
		noAcknowledge1 = noAcknowledgementCode.value[0];
		noAcknowledge2 = noAcknowledgementCode.value[1];		
	}

	
	@Override
	protected byte[] getDataBytes()
	{
		return new byte[] { code, noAcknowledge1, noAcknowledge2, noAcknowledgeEnd};
	}

	private byte code = (byte) 'N';
	private byte noAcknowledge1 = 0;
	private byte noAcknowledge2 = 0;
	private byte noAcknowledgeEnd = '\r';
	
	
	/** Optimux message to say a reset is needed. */
	public static final NoAcknowledgementCode NO_ACKNOLEDGE_RESET = new NoAcknowledgementCode(new byte[] { '0', '0' });
	/** Optimux message to say there was a communications error. */
	public static final NoAcknowledgementCode NO_ACKNOLEDGE_COMMUNICATIONS_ERROR = new NoAcknowledgementCode(new byte[] { '0', '3' });
	/** Optimux message to say there was corrupt data. */
	public static final NoAcknowledgementCode NO_ACKNOLEDGE_CORRUPT_DATA = new NoAcknowledgementCode(new byte[] { '0', '5' });
	
	/** Defines a class representing a NoAcknowledgementCode message. */
	public static class NoAcknowledgementCode
	{
		byte[] value;
		
		public NoAcknowledgementCode(byte[] keyValue)
		{
			super();
			value = keyValue;
		}
		
	}

}
