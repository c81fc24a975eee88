/*
 * Service exception for a request that was cancelled; it carries only a message.
 */
package com.callazo.green.common.service;

public class CJServiceRequestCancelledException extends CJServiceException {

	public CJServiceRequestCancelledException(String msg) {
		super(msg);
	}

}
