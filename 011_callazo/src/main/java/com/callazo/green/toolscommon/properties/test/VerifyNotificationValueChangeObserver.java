package com.callazo.green.toolscommon.properties.test;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * Test observer that records whether any value change notification arrived since the last reset.
 */
public class VerifyNotificationValueChangeObserver  implements EditorField.EditorFieldValueChangeObserver
{
	private boolean wasNotified;  //if we receive a notification, just basically store that it was notified

	public void valueChanged()
	{
		wasNotified = true;
	}
	/**
	 * Throws unless a notification came, then clears the flag so the next check starts fresh.
	 */
	public void assertWasNotifiedAndReset()
	{
		if (!wasNotified)
			throw new RuntimeException("Was not notified of a value change");

		wasNotified = false;
	}

	public void assertWasNOTNotified()  //DEBT low, this could report the name of the field that is changing, if we keep track of that step
	{
		if (wasNotified)
			throw new RuntimeException("Was notified of a value change");
	}
}
