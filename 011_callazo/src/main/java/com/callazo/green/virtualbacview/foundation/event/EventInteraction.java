package com.callazo.green.virtualbacview.foundation.event;

import com.callazo.green.virtualbacview.foundation.VirtualBacview;

/**
 * An interface which repersents an event occurance.
 */
public interface EventInteraction {
	/**
	 * May be null, and EventHandler ignores such events.
	 */
	public VirtualBacview getVirtualBacview();

	/**
	 * True for the push-down half of an event, false for the release.
	 */
	public boolean isAnchoring();
}
