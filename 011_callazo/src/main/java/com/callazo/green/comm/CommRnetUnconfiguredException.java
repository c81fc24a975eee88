package com.callazo.green.comm;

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
		super(4025, msg);
	}

}
