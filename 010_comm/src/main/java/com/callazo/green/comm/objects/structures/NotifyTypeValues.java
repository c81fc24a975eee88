/*
 * Lists the three notification kinds; toString gives the lower-case hyphenated name such as
 * "ack-notification".
 */
package com.callazo.green.comm.objects.structures;

	public enum NotifyTypeValues
	{
		ALARM ("alarm"),
		EVENT ("event"),
		ACK_NOTIFICATION ("ack-notification");
		
		private String name;
		NotifyTypeValues(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}
