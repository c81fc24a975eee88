/*
 * Lists event states with numeric codes 0 to 5 and text names; toString is not overridden, so it
 * gives the constant's Java name.
 */
package com.callazo.green.comm.objects.structures;

	public enum EventStateValues
	{
	  NORMAL(0,"normal"), FAULT(1,"fault"), OFFNORMAL(2,"offnormal"), HIGH_LIMIT(3,"high-limit"), 
	  LOW_LIMIT(4,"low-limit"), LIFE_SAFETY_ALARM(5,"life-safety-alarm"); 
		
		private int value;
		private String name;
		
		EventStateValues(int value, String name)
		{
			this.value = value;
			this.name = name;
		}
	}
