/*
 * Builds an output-off action whose construction switches one output off on the shared
 * OutputStatus, chosen by the raw code: 1 alarm LED, 2 horn, 3 LCD backlight. Other codes change
 * nothing.
 */
package com.callazo.green.virtualbacview.comm.command.action;

import com.callazo.green.virtualbacview.comm.OutputStatus;

public class TurnOutputOffAction implements Action
{
	public TurnOutputOffAction(byte rawCommandData, OutputStatus outputStatus)
	{
		load(rawCommandData, outputStatus);
	}
	
	private void load(byte rawCommandData, OutputStatus outputStatus)
	{
		rawCommand = rawCommandData;
		if (getRawAction () == 0x01)
			outputStatus.setAlarmLEDOff();
		if (getRawAction () == 0x02)
			outputStatus.setHornOff();
		if (getRawAction () == 0x03)
			outputStatus.setLcdBacklightOff();
		// The reference is kept so the query methods read the live shared status. A later
		// on-action built with the same object changes what they report.
		this.outputStatus = outputStatus;
	}

	private byte rawCommand = 0;
	//Reference to the shared output status object updated by the incoming message
	private OutputStatus outputStatus;

	@Override
	public byte getRawAction()
	{
		return rawCommand;
	}
	
	/**
	 * Negates the current shared flag rather than recording what this action set.
	 */
	public boolean alarmLEDOff()
	{
		return !outputStatus.isAlarmLEDOn();
	}

	public boolean hornOff()
	{
		return !outputStatus.isHornOn();
	}
	
	public boolean lcdBacklightOff()
	{
		return !outputStatus.isLcdBacklightOn();
	}
}
