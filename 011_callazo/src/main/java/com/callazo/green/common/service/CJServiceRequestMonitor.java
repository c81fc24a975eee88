/*
 * Listener told when a request is added, started and completed.
 */
package com.callazo.green.common.service;

public interface CJServiceRequestMonitor {
	void requestAdded(CJServiceRequest request);
	void requestStarted(CJServiceRequest request);
	void requestCompleted(CJServiceRequest request);
}
