package com.callazo.green.core.data;

import java.util.List;

/**
 *  A listener for session change events on a session.
 */

public interface SessionChangeListener {
	/**
	 * Called when data of the session has changed.
	 * @param changedData the changed data.
	 */
	public void changedDbids(List<DirtyData> changedData);
}
