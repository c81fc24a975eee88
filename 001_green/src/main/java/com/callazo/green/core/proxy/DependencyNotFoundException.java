/*
 * Paste-time exception type that only passes its message to PasteException.
 */
package com.callazo.green.core.proxy;

public class DependencyNotFoundException extends PasteException {
	public DependencyNotFoundException(String msg) {
		super(msg);
	}
}
