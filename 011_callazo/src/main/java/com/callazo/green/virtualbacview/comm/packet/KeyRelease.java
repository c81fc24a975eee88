package com.callazo.green.virtualbacview.comm.packet;

public class KeyRelease extends KeyBase
{

	public KeyRelease(Key key, byte bacviewId)
	{
		super(key, bacviewId);
		// 'V' marks a key release.
		code = 'V';
		
		// Must recompute the check sum since the code has changed
		byte[] checkSum = computeCheckSum();
		checkSum1 = checkSum[0];
		checkSum2 = checkSum[1];	
	}

}
