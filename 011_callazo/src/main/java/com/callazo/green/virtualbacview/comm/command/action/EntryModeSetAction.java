/*
 * Holds an entry-mode byte accepted only as 0x06 or 0x07. Bit 1 drives cursorIncrememt and bit 0
 * drives displayShiftOn.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class EntryModeSetAction implements Action
{
	public EntryModeSetAction(byte rawCommandData) throws Exception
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
	/**
	 * Both accepted values have bit 1 set, so this returns true for every instance. displayShiftOn
	 * is true for 0x07 and false for 0x06.
	 */
	public boolean cursorIncrememt(){
		return (rawCommand & 0x02) == 2;
	}
	public boolean displayShiftOn(){
		return (rawCommand & 0x01) == 1;
	}
	
	public static boolean isThisActionType(byte rawCommandData)
	{
		return (rawCommandData == 0x06 || rawCommandData == 0x07);
	}
}
