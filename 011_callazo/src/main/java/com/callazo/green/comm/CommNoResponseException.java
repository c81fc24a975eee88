/*
 * Comm exception that carries the NO_RESPONSE error number with the caller's message.
 */
package com.callazo.green.comm;

import com.callazo.green.common.ErrorNumber;

/**
 * no response from device
 */
public class CommNoResponseException extends CommException {

	public CommNoResponseException(String msg) {
		super(ErrorNumber.NO_RESPONSE, msg);
	}

}
