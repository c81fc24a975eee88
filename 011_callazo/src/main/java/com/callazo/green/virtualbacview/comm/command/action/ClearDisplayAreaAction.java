/*
 * Holds a clear-display command. The constructor throws for anything but raw byte 1, so every
 * instance stores 1.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class ClearDisplayAreaAction implements Action
{
	public ClearDisplayAreaAction(byte rawCommandData) throws Exception
	{
		if(!isThisActionType(rawCommandData)){
			throw new Exception("Raw command data invalid for this command type!");			
		}
		load(rawCommandData);
	}
	
	private void load(byte rawCommandData)
	{
		rawCommand = rawCommandData;
	}

	private byte rawCommand = 0;
	@Override
	public byte getRawAction()
	{
		return rawCommand;
	}
	
	private int cursorIndex = 0;
	public int getCursorIndex()
	{
		return cursorIndex;
	}
	
	public static boolean isThisActionType(byte rawCommandData)
	{
		// The 0xFF mask compares the unsigned value, so only the bit pattern 0000 0001 matches.
		return (rawCommandData & 0xFF) == 1;
	}
}
