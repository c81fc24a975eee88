/*
 * CcnException subtype carrying only a detail message.
 */
package com.callazo.green.core.ccn;

public class CcnOperationCancelledException extends CcnException {

	public CcnOperationCancelledException(String msg) {
		super(msg);
	}
}
