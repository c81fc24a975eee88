package com.callazo.green.virtualbacview.foundation.event;

import java.awt.Point;

/**
 * Interface which represents a mouse/touch interaction.
 */
public interface MouseEventInteraction extends EventInteraction {
	/**
	 * Tested against each button's bounds to find a hit.
	 */
	public Point getLocation();
}
