package com.callazo.green.virtualbacview.foundation.event;

/**
 * Interface which represents an EventEngine with an anchored event.
 * Such a event engine will need to know when it is complete so an anchor can be removed.
 */
public interface AnchoredEventEngine extends EventEngine {
	/*
	 * Called when an anchored event is complete.
	 */
	public void complete();
}
