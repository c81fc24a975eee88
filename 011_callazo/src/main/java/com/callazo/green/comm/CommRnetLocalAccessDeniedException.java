package com.callazo.green.comm;

import com.callazo.green.common.ErrorNumber;

/**
 * Submitted Rnet access is not able to be accomodated locally.
 */


public class CommRnetLocalAccessDeniedException extends CommException {

	/**
	 * Fixed error number 4019; reason stays 0.
	 */
	public CommRnetLocalAccessDeniedException(String msg) {
		super(ErrorNumber.ACCESS_DENIED, msg);
	}

}
