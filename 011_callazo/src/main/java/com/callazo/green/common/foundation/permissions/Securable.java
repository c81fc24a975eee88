/*
 * Lets a type report through isSecure whether it is secure.
 */
package com.callazo.green.common.foundation.permissions;

public interface Securable {
	public boolean isSecure();
}
