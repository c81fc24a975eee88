/*
 * Holds a display on/off byte, accepted only for 0x08 to 0x0F (top five bits 00001), and decodes
 * three flags from its low bits.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class DisplayOnOffAction implements Action
{
	public DisplayOnOffAction(byte rawCommandData) throws Exception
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
	
	/**
	 * Each flag masks out the other two low bits and compares with 8 plus its own bit: bit 2
	 * display, bit 1 cursor, bit 0 blink. So 0x0D gives display on, cursor off, blink on.
	 */
	public boolean isDisplayOn()
	{
		return (getRawAction() & 0xFC) == 12;
	}
	public boolean isCursorDisplayOn()
	{
		return (getRawAction() & 0xFA) == 10;
	}
	public boolean isCursorBlinkOn()
	{
		return (getRawAction() & 0xF9) == 9;
	}
	
	public static boolean isThisActionType(byte rawCommandData)
	{
		int command = (rawCommandData & 0xF8);
		return command == 8;
	}
	
}
