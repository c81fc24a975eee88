/*
 * Thrown by CoreRARecordManager in place of each DatabaseException, carrying that exception's
 * toString text.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

public class CoreRARecordException extends CJException {
	public CoreRARecordException(String msg) {
		super(msg);
	}
}
