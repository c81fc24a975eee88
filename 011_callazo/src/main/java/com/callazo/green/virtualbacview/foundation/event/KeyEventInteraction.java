package com.callazo.green.virtualbacview.foundation.event;

/**
 * Interface which represents a key event interaction.
 */
public interface KeyEventInteraction extends EventInteraction {
	/**
	 * Matched against button ids through isButton(int keyCode).
	 */
	public int getKey();
}
