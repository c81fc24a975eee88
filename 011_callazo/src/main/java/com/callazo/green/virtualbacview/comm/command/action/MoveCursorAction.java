package com.callazo.green.virtualbacview.comm.command.action;

/**
 * Moves the cursor on a virtual display; each LCD number adds 80 to the index.
 */
public class MoveCursorAction implements Action
{
	public static final int VIEWABLE_COLUMN_COUNT = 40;
	public static final int EXTRA_SCROLL_COLUMN_COUNT = 24;
	public static final int LCD_ROW_COUNT = 80;

	
	/**
	 * Throws unless bit 7 is set.
	 */
	public MoveCursorAction(byte rawCommandData, byte lcdNumber) throws Exception
	{
		if(!isThisActionType(rawCommandData)){
			throw new Exception("Raw command data invalid for this command type!");			
		}
		load(rawCommandData, lcdNumber);
	}
	
	private void load(byte rawCommandData, byte lcdNumber)
	{
		rawCommand = rawCommandData;
		int temp = (rawCommandData & 0x7F); // Remove the control bit
		// Column 40 stays 40; 64 becomes 40. Values 41 to 63 are also reduced by 24.
		temp = (temp > VIEWABLE_COLUMN_COUNT)?(temp - EXTRA_SCROLL_COLUMN_COUNT):temp;  // if the number is greater than 40 it is really less by 24
		// LCD 1 or less adds no offset. With raw 0x85 on LCD 3 the index is 5 + 160 = 165.
		for(int lcdOffset = (lcdNumber - 1); lcdOffset > 0 ; lcdOffset --)
		{
			temp += LCD_ROW_COUNT; // Offset the row by 80 for the virtual LCD device					
		}
		
		cursorIndex=temp;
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
		return (rawCommandData & 0x80) == 0x80;
	}

}
