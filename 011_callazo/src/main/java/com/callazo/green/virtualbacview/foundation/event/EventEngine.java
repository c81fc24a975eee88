package com.callazo.green.virtualbacview.foundation.event;

/**
 * Interface which represents a virtual event engine for the BacView virtual interface.
 */
public interface EventEngine {
	/**
	 * Called when an event occurs.  isAnchoring() will distinguish
	 * a type of event.
	 * @param eventInteraction - the event triggering agent.
	 */
	public void handleEvent(EventInteraction eventInteraction);


	/*
	 * Some events occur by pushing down and then releasing
	 * MouseEvents and KeyEvents are examples of anchored events
	 * While focusGained and focusLost are events that aren't anchored.
	 */
	public boolean isAnchored();


}
