/*
 * Stores a raw byte whose 0x40 bit is set; the constructor throws for any byte without it.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class DefineCharactersAction implements Action
{
	public DefineCharactersAction(byte rawCommandData) throws Exception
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
	
	public static boolean isThisActionType(byte rawCommandData)
	{
		// Only bit 6 is tested, so 0x40, 0x7F and 0xC0 all match while 0x3F does not.
		return (rawCommandData & 0x40) != 0;
	}
}
