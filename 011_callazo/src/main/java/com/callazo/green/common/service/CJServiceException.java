/*
 * Service-layer failure built on CJException, carrying only a message.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJException;

public class CJServiceException extends CJException {

	public CJServiceException(String msg) {
		super(msg);
	}

}
