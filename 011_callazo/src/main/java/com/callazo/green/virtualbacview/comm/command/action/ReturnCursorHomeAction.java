/*
 * Holds a return-home command accepted only for raw byte 2. It does not implement Action and
 * exposes the byte through getRawCommand.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class ReturnCursorHomeAction
{
	public ReturnCursorHomeAction(byte rawCommandData) throws Exception
	{
		if(!isThisCommandType(rawCommandData)){
			throw new Exception("Raw command data invalid for this command type!");			
		}
		load(rawCommandData);
	}
	
	private void load(byte rawCommandData)
	{
		rawCommand = rawCommandData;
	}

	private byte rawCommand = 0;
	public byte getRawCommand()
	{
		return rawCommand;
	}
	
	private int cursorIndex = 0;
	public int getCursorIndex()
	{
		return cursorIndex;
	}
	
	public static boolean isThisCommandType(byte rawCommandData)
	{
		// The 0xFF mask compares the unsigned value, so only 0x02 matches.
		return (rawCommandData & 0xFF) == 2;
	}
}
