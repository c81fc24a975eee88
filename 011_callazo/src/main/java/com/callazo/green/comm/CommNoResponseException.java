package com.callazo.green.comm;

/**
 * no response from device
 */
public class CommNoResponseException extends CommException {

	/**
	 * Same 4004 number as CommDeadException; reason stays 0.
	 */
	public CommNoResponseException(String msg) {
		super(4004, msg);
	}

}
