/*
 * Subtype of the modify exception, constructible only in this package; catching
 * CoreNodeModifyException also catches it.
 */
package com.callazo.green.core.data;

public class CoreNodeDeletedException extends CoreNodeModifyException {
	CoreNodeDeletedException(String reason) {
		super(reason);
	}

	CoreNodeDeletedException(String reason, Throwable t) {
		super(reason, t);
	}
}
