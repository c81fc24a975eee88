/*
 * Subtype of the modify exception whose two package-private constructors only forward to super.
 */
package com.callazo.green.core.data;

public class CoreNodeLockedException extends CoreNodeModifyException {
	CoreNodeLockedException(String msg) {
		super(msg);
	}

	CoreNodeLockedException(String msg, Throwable t) {
		super(msg, t);
	}
}
