package com.callazo.green.core.event;

import java.util.Date;

/**
 * Identifies an alarm and the time its event was received.
 **/
public class AlarmData
{
  	public Date receiptTime;	// The time when the event object was received at the receiver.
	/**
	 * Stores the node id of the alarm activation history node, not an id of the alarm itself.
	 */
	public long alarmId;		// The nodeId associated with the alarm activation history node.
}
