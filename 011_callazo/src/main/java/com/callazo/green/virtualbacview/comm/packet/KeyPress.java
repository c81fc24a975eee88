package com.callazo.green.virtualbacview.comm.packet;

public class KeyPress extends KeyBase
{

	public KeyPress(Key key, byte bacviewId)
	{
		super(key, bacviewId);
		// 'U' marks a key press.
		code = 'U';
	
		// Must recompute the check sum since the code has changed
		byte[] checkSum = computeCheckSum();
		checkSum1 = checkSum[0];
		checkSum2 = checkSum[1];	
	}

}
