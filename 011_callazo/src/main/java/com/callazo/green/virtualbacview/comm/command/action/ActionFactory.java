package com.callazo.green.virtualbacview.comm.command.action;

public class ActionFactory
{
	private enum ACTION_STATE {Supported, Unsupported};
	/**
	 * Shared by all callers: after an unsupported command, characters are dropped until a
	 * supported command resets it.
	 */
	private static ACTION_STATE currentActionType = ACTION_STATE.Supported;
	
	/**
	 * Returns null for unsupported commands, ignored characters, or any exception thrown while
	 * building.
	 */
	public static Action buildAction(byte actionByteOne, byte actionByteTwo, byte lcdNumber)
	{
		Action action = null;
		byte rawCommandData = 0;
		try{
		if(isAnAction(actionByteOne))//Determines whether to look at the character or command map based on the high order bit
		{
			// XOR with 0x80 clears the high bit of each character before joining them.
			rawCommandData = getExtrapolatedByte( (actionByteOne ^ 0x80), (actionByteTwo ^ 0x80) ); // Strip the Action bit off
			
			// Order matters: MoveCursorAction accepts any value with bit 7 set, so it is tried
			// first.
			if(MoveCursorAction.isThisActionType(rawCommandData)){
				currentActionType = ACTION_STATE.Supported;
				action = new MoveCursorAction(rawCommandData, lcdNumber);
			}else if(ClearDisplayAreaAction.isThisActionType(rawCommandData)){
				currentActionType = ACTION_STATE.Supported;
				action = new ClearDisplayAreaAction(rawCommandData);
			}else if(DisplayOnOffAction.isThisActionType(rawCommandData)){
				currentActionType = ACTION_STATE.Supported;
				action = new DisplayOnOffAction(rawCommandData);
			}else if(EntryModeSetAction.isThisActionType(rawCommandData)){
				currentActionType = ACTION_STATE.Supported;
				action = new EntryModeSetAction(rawCommandData);
			}else{
				// Unsupported Action
				currentActionType = ACTION_STATE.Unsupported;
			}
		}else{
			rawCommandData = getExtrapolatedByte(actionByteOne, actionByteTwo); 
			if(currentActionType == ACTION_STATE.Supported && CharacterAction.isThisActionType(rawCommandData))
				action = new CharacterAction(rawCommandData);
			//else: Unsupported Character/ nothing happens
		}
		}
		catch(Exception e)
		{
			// Failures are only printed; the caller just gets null.
			e.printStackTrace();
		}
		return action;
	}

	/*
	 * Determines whether to look at the character or command actions based on the high order bit
	 */
	private static boolean isAnAction(byte 	dataByte)
	{
		// A negative byte means the high bit is set.
		return dataByte < 0;
	}
	
	/**
	 * Takes two nibbles and puts them together in a byte
	 * @return a byte
	 */
	public static byte getExtrapolatedByte( byte byteA, byte byteB)
	{
		// Character.getNumericValue turns '0'-'9' and 'a'-'z' into 0-35, so '4','1' gives 0x41.
		// Values above 15 or -1 for non-digits spill into the other nibble.
		byte highOrderBits =(byte)(Character.getNumericValue(byteA) << 4);
		byte lowOrderBits =(byte) (Character.getNumericValue(byteB));
		return (byte)(highOrderBits | lowOrderBits);
	}
		
	public static byte getExtrapolatedByte(int byteA, int byteB)
	{
		return getExtrapolatedByte((byte)byteA, (byte)byteB);
	}

}
