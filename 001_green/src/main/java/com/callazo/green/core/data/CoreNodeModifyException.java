/*
 * Parent of the deleted and locked exceptions; both package-private constructors forward to
 * CJRuntimeException.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CoreNodeModifyException extends CJRuntimeException {

	CoreNodeModifyException(String msg) {
		super(msg);
	}

	CoreNodeModifyException(String msg, Throwable t) {
		super(msg, t);
	}
}
