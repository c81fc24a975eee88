/*
 * Service exception for a request that was aborted; it carries only a message.
 */
package com.callazo.green.common.service;

public class CJServiceRequestAbortedException extends CJServiceException {

	public CJServiceRequestAbortedException(String msg) {
		super(msg);
	}

}
