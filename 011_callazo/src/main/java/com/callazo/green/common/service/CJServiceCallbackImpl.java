package com.callazo.green.common.service;

public class CJServiceCallbackImpl implements CJServiceCallback {

	/*
	 * This provides a way for a thread to wait until a request has been carried out.
	 * Use: Create a CJServiceCallbackImpl object and enqueue a request with it.
	 * Then call cb.wait(); and when you are woken up from your waiting the result
	 * will be ready.
	 */
	public void serviceCompleted(CJServiceRequest originalRequest) {
	    // notify must hold this object's monitor; a waiter that starts waiting after this call is
	    // not woken.
	    synchronized (this) {
	    	notify();
	    }
	}

}
