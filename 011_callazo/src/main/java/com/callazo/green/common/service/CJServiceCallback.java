/*
 * Completion hook called with the finished request as its argument.
 */
package com.callazo.green.common.service;

public interface CJServiceCallback {

	public static final int SC_OK = 0;

	public void serviceCompleted(CJServiceRequest originalRequest);

}
