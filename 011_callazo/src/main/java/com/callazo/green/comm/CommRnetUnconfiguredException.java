package com.callazo.green.comm;

import com.callazo.green.common.ErrorNumber;

/**
 * The Rnet controller under the logical device is not defined.
 * 
 *
 */


public class CommRnetUnconfiguredException extends CommException {

	/**
	 * @param msg the detail message.
	 */
	public CommRnetUnconfiguredException(String msg) {
		// Fixed error number 4025; reason stays 0.
		super(ErrorNumber.RNET_HOST_UNCONFIGURED, msg);
	}

}
