/*
 * Stores any raw byte unchanged as its action byte. isThisActionType accepts every value, so
 * construction never rejects input.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public class DefineCharacterAction implements Action
{
	public DefineCharacterAction(byte rawCommandData) throws Exception
	{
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
		return true;
	}
}
