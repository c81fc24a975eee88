/*
 * Decides whether a request may run now and is told when the request completes.
 */
package com.callazo.green.common.service;

public interface IRequestSelector {
	boolean isValidRequest(CJServiceRequest r);
	void requestCompleted(CJServiceRequest r);
}
