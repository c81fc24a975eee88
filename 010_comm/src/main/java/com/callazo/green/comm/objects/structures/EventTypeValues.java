/*
 * Lists the event types with their numeric codes 0 to 18 and hyphenated names, which toString
 * returns. The constants are declared in code order with no gaps, placeholders 7 and 12 included,
 * so each constant's ordinal equals its code.
 */
package com.callazo.green.comm.objects.structures;

public enum EventTypeValues
	{
		CHANGE_OF_BITSTRING(0,"change-of-bitstring" ),
		CHANGE_OF_STATE(1,"change-of-state"),
		CHANGE_OF_VALUE(2,"change-of-value"),
		COMMAND_FAILURE(3,"command-failure"),
		FLOATING_LIMIT(4,"floating-limit"),
		OUT_OF_RANGE(5, "out-of-range"),
		COMPLEX_EVENT_TYPE(6, "complex-event-type"),
		DEPRECATED_7(7,"deprecated-7"),
		CHANGE_OF_LIFE_SAFETY(8,"change-of-life-safety"),
		EXTENDED(9,"extended"),
		BUFFER_READY(10,"buffer-ready"),
		UNSIGNED_RANGE(11,"unsigned-range"),
		FUTURE_12(12,"future-12"),
		ACCESS_EVENT(13,"access-event"),
		DOUBLE_OUT_OF_RANGE(14,"double-out-of-range"),
		SIGNED_OUT_OF_RANGE(15, "signed-out-of-range"),
		UNSIGNED_OUT_OF_RANGE(16, "unsigned-out-of-range"),
		CHANGE_OF_CHARACTERSTRING(17,"change-of-characterstring"),
		CHANGE_OF_STATUS_FLAGS(18,"change-of-status-flags");
		
		
		/**
		 * Returns the hyphenated name, for example "out-of-range", rather than the constant name.
		 */
		@Override
		public String toString()
		{
			return name;
		}
		private int value;
		private String name;
		
		EventTypeValues(int val, String name)
		{
			value = val;
			this.name = name;
		}
	}
