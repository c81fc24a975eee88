package com.callazo.green.virtualbacview.foundation.event;

/**
 * Interface which represents a focus gained/lost interaction.
 */
public interface FocusEventInteraction extends EventInteraction {
	/**
	 * When true, EventHandler releases all buttons.
	 */
	public boolean focusLost();

	public boolean focusGained();
}
